/*
 * A ViewGroup that places each child at the fixed leftPosition and topPosition in its
 * LayoutParams, offset by the layout's padding. onMeasure sizes the layout to the furthest right
 * and bottom edges of the visible children plus padding, with at least the suggested minimum.
 * onLayout then places each child at its position with its measured size. GONE children are
 * skipped in both passes. The generateLayoutParams overrides give every child this class's
 * LayoutParams, which both passes cast to.
 */
package com.talsatix.ui.drag;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class MyAbsoluteLayout extends ViewGroup
{
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
        /**
         * Positions are in pixels within the padded content area.
         */
        public int leftPosition;
        public int topPosition;

        public LayoutParams()
        {
            super(WRAP_CONTENT, WRAP_CONTENT);
            leftPosition = 0;
            topPosition = 0;
        }

        /**
         * Only width and height come from XML; both positions keep their default of 0.
         */
        public LayoutParams(android.content.Context context, android.util.AttributeSet attributeset)
        {
            super(context, attributeset);
        }

        /**
         * Copies width and height only; both positions start at 0.
         */
        public LayoutParams(android.view.ViewGroup.LayoutParams layoutparams)
        {
            super(layoutparams);
        }
    }


    public MyAbsoluteLayout(android.content.Context context)
    {
        super(context);
    }

    public MyAbsoluteLayout(android.content.Context context, android.util.AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public MyAbsoluteLayout(android.content.Context context, android.util.AttributeSet attributeset, int defStyle)
    {
        super(context, attributeset, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maximalHeightSize = 0;
        int childCount = this.getChildCount();
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int maximalWidthSize = 0;
        for(int index = 0; index < childCount; index++)
        {
            android.view.View view = getChildAt(index);
            if(view.getVisibility() == View.GONE)
                continue;
            android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
            // For example, a child at left 30 that is measured 100 wide reaches a right edge of
            // 130.
            int right = ((LayoutParams)layoutparams).leftPosition + view.getMeasuredWidth();
            int bottom = ((LayoutParams)layoutparams).topPosition + view.getMeasuredHeight();
            maximalWidthSize = Math.max(maximalWidthSize, right);
            maximalHeightSize = Math.max(maximalHeightSize, bottom);
        }

        maximalWidthSize += getPaddingLeft() + getPaddingRight();
        maximalHeightSize += getPaddingTop() + getPaddingBottom();
        maximalHeightSize = Math.max(maximalHeightSize, getSuggestedMinimumHeight());
        // resolveSize applies the parent's spec; for example, AT_MOST 100 with 130 wanted gives
        // 100.
        setMeasuredDimension(resolveSize(Math.max(maximalWidthSize, getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(maximalHeightSize, heightMeasureSpec));
    }

    @NonNull
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams();
    }

    protected void onLayout(boolean haschanged, int leftPosition, int topPosition, int width, int height)
    {
        int childCount = getChildCount();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int lastIndex = childCount - 1;
        for(int index = 0; index <= lastIndex; index++)
        {
            android.view.View view = getChildAt(index);
            if(view.getVisibility() == View.GONE)
                continue;
            android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
            int left = ((LayoutParams)layoutparams).leftPosition + paddingLeft;
            int top = ((LayoutParams)layoutparams).topPosition + paddingTop;
            // Children get their full measured size at their stored position; the bounds passed to
            // onLayout are not used.
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }

    }

    @NonNull
    public android.view.ViewGroup.LayoutParams generateLayoutParams(android.util.AttributeSet attributeset)
    {
        return new LayoutParams(getContext(), attributeset);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams layoutparams)
    {
        // When this returns false, ViewGroup converts the params through
        // generateLayoutParams(ViewGroup.LayoutParams) before adding the child.
        return layoutparams instanceof LayoutParams;
    }

    @NonNull
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams layoutparams)
    {
        return new LayoutParams(layoutparams);
    }
}
