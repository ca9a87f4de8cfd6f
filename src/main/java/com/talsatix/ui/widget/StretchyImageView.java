package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talsatix.log.LogManager;

public class StretchyImageView extends ImageView {
    /**
     * Only set by setImageBitmap. Drawables set any other way keep ImageView's default measuring.
     */
    boolean bitmapSet;

    public StretchyImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public StretchyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap b)
    {
        LogManager.instance.log("StretchyImageView:setImageBitmap");
        bitmapSet = true;
        // Requires layout params to be present already, so the view must be inflated or added to a
        // parent first.
        this.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
        super.setImageBitmap(b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!bitmapSet) {
            return; // Can't scale image since we don't have one.
        }

        if (getDrawable() == null) {
            return; // Can't scale image since we don't have one.
        }

        // These hold measure modes, not sizes.
        int myWidth = View.MeasureSpec.getMode(widthMeasureSpec);
        int myHeight = View.MeasureSpec.getMode(heightMeasureSpec);

        int intrinsicWidth = getDrawable().getIntrinsicWidth();
        int intrinsicHeight = getDrawable().getIntrinsicHeight();
        // A non-positive intrinsic size counts as 1, which avoids division by zero. For example,
        // 400x200 gives a ratio of 2.0.
        float aspectRatio = ((float) (intrinsicWidth <= 0 ? 1 : intrinsicWidth)) / ((float) (intrinsicHeight <= 0 ? 1 : intrinsicHeight));

        boolean widthDynamic = myWidth != View.MeasureSpec.EXACTLY;
        boolean heightDynamic = myHeight != View.MeasureSpec.EXACTLY;

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int widthSize = getMeasuredWidth();
        int heightSize = getMeasuredHeight();

        // Height is fixed and width is free. For example, height 220 with 10 px top and bottom
        // padding leaves 200, which at ratio 2 gives 400, plus the horizontal padding.
        if (widthDynamic && !heightDynamic) {

			/*
			 * calculate image width and height while taking padding into
			 * account
			 */
            int width = heightSize - ptop - pbottom;
            width = ((int) (aspectRatio * width)); // width of image

			/*
			 * calculate image new view bounds while taking padding into account
			 */
            widthSize = width + pleft + pright;
            setMeasuredDimension(widthSize, heightSize);
        } else if (heightDynamic && !widthDynamic) {

			/*
			 * calculate image width and height while taking padding into
			 * account
			 */


            int height = widthSize - pleft - pright;
            height = ((int) (height / aspectRatio)); // height of image

			/*
			 * calculate image new view bounds while taking padding into account
			 */
            heightSize = height + ptop + pbottom;
            setMeasuredDimension(widthSize, heightSize);
        }

    }
}
