package com.talsatix;

import android.view.View;

/**
 * Anonymous class created from OnClickListener
 */
final class TimelineAdapter$10 implements View.OnClickListener {
    final TimelineAdapter this$0;

    TimelineAdapter$10(TimelineAdapter timelineAdapter) {
        this$0 = timelineAdapter;
    }

    @Override
    public final void onClick(View v) {
        // A click opens the activity's context menu for the clicked view.
        this$0.activity.openContextMenu(v);
    }
}
