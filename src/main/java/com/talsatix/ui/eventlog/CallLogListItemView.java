package com.talsatix.ui.eventlog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * List row whose layout requests never climb to the parent, so changing a row's content does not
 * relayout the whole list.
 */
public class CallLogListItemView extends LinearLayout {

    public CallLogListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallLogListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Only marks this view for layout instead of passing the request up to the parent.
    @Override
    public void requestLayout() {
        forceLayout();
    }

}
