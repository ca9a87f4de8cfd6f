/*
 * An outgoing voice call that went unanswered. It keeps the audio call type, state, colours and
 * storage, and changes only the event type, the timeline and log strings, and the primary-text
 * colour.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class UnansweredOutgoingVoiceCallEvent extends OutgoingVoiceCallEvent {

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.UNANSWERED_OUTGOING_VOICE_CALL;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_unanswered;
    }

    @Override
    public final int getSortOrder2() {
        return R.string.unanswered_call;
    }

    @Override
    public final int getTextColor() {
        return R.color.timeline_activity_chat_primary_text_color;
    }

}
