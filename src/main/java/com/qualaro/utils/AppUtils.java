package com.qualaro.utils;

import co.tapcart.app.store.R;

public class AppUtils {

    /** The drawable shown while an image loads or when it fails. */
    public static int getPlaceholderImage() {
        return R.drawable.placeholder_image;
    }
}
