/*
 * Keeps the list scrolled to its last row each time the view is resized, by selecting the final
 * adapter item once the base class has handled the new size.
 */
package com.talsatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * extends the ListView class to add an auto scroll to the bottom of the view on resize.
 *
 */
public class AutoScrollListView extends ListView {

    public AutoScrollListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The adapter must be a BaseAdapter for this cast; a zero height or no adapter leaves the
        // scroll position alone.
        BaseAdapter listAdapter = (BaseAdapter)getAdapter();

        if (h == 0 || listAdapter == null)
            return;

        int numberOfItems = listAdapter.getCount();

        // With 5 items, row 4 is selected; an empty list keeps its position.
        if (numberOfItems > 0) {
            setSelection(numberOfItems - 1);
        }
    }
}
