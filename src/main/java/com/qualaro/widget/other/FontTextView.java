package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's TextView; the countdown uses it as a plain TextView. */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
