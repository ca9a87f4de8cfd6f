/*
 * Marks a failed outgoing video call in the timeline: it reports the CALL_FAILED type, returns the
 * call-failed string resource from both getLayoutRes2 and getSortOrder, and uses the call-failed
 * chat color.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class CallFailedEvent extends OutgoingVideoCallEvent {
    @Override
    @NonNull
    public final EventType getEventType() {
        return EventType.CALL_FAILED;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_call_failed;
    }

    @Override
    public final int getSortOrder() {
        return R.string.time_line_event_type_call_failed;
    }

    @Override
    public final int getColorRes() {
        return R.color.timeline_activity_chat_call_failed;
    }
}
