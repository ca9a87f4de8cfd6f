/*
 * Measures itself to the full size its parent offers and places every child that isn't GONE
 * centred inside a sub-rectangle whose origin and size are percentages of that size. setPosition
 * stores the four percentages and requests a new layout. onMeasure caps each child at the
 * sub-rectangle's size, and onLayout rebuilds the same rectangle from the same fields to centre
 * each child by its measured size.
 */
package com.ixroto.mobile.core.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children inside a rectangle given in percent of its own size (the whole view by
 * default).
 */
public class PercentFrameLayout extends ViewGroup {

    /**
     * Integer percents of this view's width and height; the defaults (0, 0, 100, 100) cover the
     * whole view, and no range check is applied.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an exact or at-most spec, getDefaultSize returns the spec's size, so the view takes
        // all the space offered.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Each child may be at most the sub-rectangle's size; for example, a width of 1000 and
        // widthPercent 30 give 300, and integer division truncates.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    /**
     * Each child is centred in the rectangle.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        final int subFrameLeft = width * xPercent / 100;
        final int subFrameTop = height * yPercent / 100;
        final int subFrameWidth = width * widthPercent / 100;
        final int subFrameHeight = height * heightPercent / 100;
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // For example, with a width of 1000, xPercent 10 and widthPercent 50, the frame's
                // left edge is 100 and its width 500; a 300-wide child gets a left edge of 100 +
                // 100 = 200, and a child wider than the frame gets a negative offset and spills
                // over both sides equally.
                final int childLeft = subFrameLeft + (subFrameWidth - childWidth) / 2;
                final int childTop = subFrameTop + (subFrameHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }
}
