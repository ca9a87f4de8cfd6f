/*
 * Marks a failed outgoing voice call in the timeline. It reports the same CALL_FAILED type, string
 * resource from getLayoutRes2 and getSortOrder, and color as CallFailedEvent.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class CallFailedLegacyEvent extends OutgoingVoiceCallEvent {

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
