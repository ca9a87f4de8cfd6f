package com.talsatix;

import android.view.View;

/**
 * Anonymous class created from OnClickListener
 */
final class TimelineAdapter$18 implements View.OnClickListener {
    final TimelineAdapter this$0;

    TimelineAdapter$18(TimelineAdapter timelineAdapter) {
        this.this$0 = timelineAdapter;
    }

    @Override
    public final void onClick(View v) {
        // Delegates the click to the fragment's onActionClicked.
        this$0.timelineFragment.onActionClicked();
    }
}
