/*
 * ListView that measures to the full height of all its rows instead of scrolling within a bounded
 * height.
 */
package com.talsatix.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unbounded height so every row is laid out and the list does not scroll
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // Shifting MAX_VALUE right by two keeps the size within the bits MeasureSpec reserves for
        // size, leaving the mode bits intact.
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the measured height into the layout params makes the parent give the list its
        // whole height.
        params.height = getMeasuredHeight();
    }
}
