/*
 * An incoming voice call that went unanswered, with its own event type, timeline and log strings,
 * and text colour. The labels and colour are final, but the event type stays overridable so the
 * hunt-group variant can replace it.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public class UnansweredIncomingVoiceCallEvent extends IncomingVoiceCallEvent {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.UNANSWERED_INCOMING_VOICE_CALL;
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
