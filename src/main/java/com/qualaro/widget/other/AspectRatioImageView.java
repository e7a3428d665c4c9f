/*
 * Measures the image view normally, then, while the ratio is enabled, replaces the height with the
 * measured width times the ratio. Both setters request a new layout so that a change takes effect
 * on the next pass.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose height, while the aspect ratio is enabled, is its width times that ratio. */
public class AspectRatioImageView extends ImageView {

    private boolean aspectRatioEnabled;
    private float aspectRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            // Uses the measured width, padding included, so width 1000 and ratio 0.5 give 500; an
            // enabled view whose ratio is still 0 gets zero height.
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * aspectRatio));
        }
    }
}
