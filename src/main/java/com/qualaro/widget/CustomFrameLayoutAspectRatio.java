/*
 * Lays out a frame whose height follows its width times a set ratio. Setting the ratio requests a
 * new layout, and onMeasure rewrites the height spec before the normal FrameLayout measuring runs.
 */
package com.qualaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout whose height is its width times the aspect ratio, once one is set. */
public class CustomFrameLayoutAspectRatio extends FrameLayout {

    private float aspectRatio;

    public CustomFrameLayoutAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of zero (the default) or below leaves both specs as given; for example, width
        // 1000 and ratio 0.5 give an exact height of 500.
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width * aspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
