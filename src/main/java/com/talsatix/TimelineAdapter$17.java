package com.talsatix;

import android.view.View;

import com.talsatix.camera.CallType;

/**
 * Anonymous class created from OnClickListener
 */
final class TimelineAdapter$17 implements View.OnClickListener {
    final TimelineAdapter this$0;

    TimelineAdapter$17(TimelineAdapter timelineAdapter) {
        this.this$0 = timelineAdapter;
    }

    @Override
    public final void onClick(View v) {
        // Always starts a CallType.AUDIO call through the fragment.
        this$0.timelineFragment.startCall(CallType.AUDIO);
    }
}
