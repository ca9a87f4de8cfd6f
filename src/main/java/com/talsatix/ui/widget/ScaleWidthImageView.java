/*
 * Stretches the view to the full screen width and derives its height from the background
 * drawable's aspect ratio, ignoring the width the parent offers. Each constructor looks up the
 * screen size once, and every measurement pass reuses it.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talsatix.helpers.UiHelper;

public class ScaleWidthImageView extends ImageView {

    private Point screenSize;

    public ScaleWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadScreenSize(context);
    }

    public ScaleWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadScreenSize(context);
    }

    public ScaleWidthImageView(Context context) {
        super(context);
        loadScreenSize(context);
    }

    private void loadScreenSize(Context context) {
        screenSize = UiHelper.getScreenSize(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement runs first so that views with a colour, missing or small
        // background keep their normal size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(!(getBackground() instanceof ColorDrawable)) {
            Drawable d = this.getBackground();

            if (d != null) {
                float w = d.getIntrinsicWidth();
                float h = d.getIntrinsicHeight();
                // Backgrounds 100 pixels wide or narrower, including those with no intrinsic size,
                // are left alone. Example: a 1080-pixel screen and a 400x200 background give a
                // height of 1080*(200/400) = 540. The float division keeps fractional ratios.
                if(w > 100) {
                    int newHeight = MeasureSpec.makeMeasureSpec((int) (screenSize.x * (h / w)), MeasureSpec.EXACTLY);
                    int newWidth = MeasureSpec.makeMeasureSpec(screenSize.x, MeasureSpec.EXACTLY);
                    setMeasuredDimension(newWidth, newHeight);
                }
            }
        }
    }
}
