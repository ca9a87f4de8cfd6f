/*
 * Sizes an image view so its height follows the drawable's aspect ratio. The height is scaled
 * either to the width the parent offers or, when the layout tag holds a number, to the screen
 * width divided by that number. Only the two-argument constructor, which is the one used for
 * inflation from layout XML, reads the tag. The measurement pass then uses the stored value.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;

public class ScaleHightImageView extends ImageView {
    /**
     * Stays -1 unless a numeric tag was parsed; -1 means "scale against the measured width".
     */
    private int heightDivisor = -1;

    public ScaleHightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaleHightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Object oTag = getTag();
        if (oTag != null) {
            try {
                int divisor = Integer.parseInt((String)oTag);
                // For example, a tag of "3" on a 1080-pixel-wide screen stores 360.
                heightDivisor = UiHelper.getScreenSize(context).x / divisor;
            } catch (NumberFormatException nfe) {
                LogManager.instance.log("ScaleHightImageView:ScaleHightImageView failed to parse number from tag");
            }
        }
    }

    public ScaleHightImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = this.getDrawable();
        if (d != null) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int scaleWidth = heightDivisor == -1 ? widthSize : heightDivisor;
            // A zero intrinsic width would divide by zero, so the default measurement is used
            // instead.
            if (d.getIntrinsicWidth() != 0) {
                // Example: width 720 with no tag and a 200x100 drawable gives 720*100/200 = 360.
                // The measured width stays the parent's size whether or not a tag is set.
                int height = (scaleWidth * d.getIntrinsicHeight()) / d.getIntrinsicWidth();
                setMeasuredDimension(widthSize, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
