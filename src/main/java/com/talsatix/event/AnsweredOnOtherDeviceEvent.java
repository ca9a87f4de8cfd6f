/*
 * Specialises the incoming-call event for a call answered on another device. It supplies its own
 * event type, a single string resource returned by both getLayoutRes2 and getSortOrder2, and the
 * primary-text colour.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class AnsweredOnOtherDeviceEvent extends FringInCallEvent {

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.ANSWERED_ON_OTHER_DEVICE;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_answered_on_other_device;
    }


    @Override
    public final int getSortOrder2() {
        return R.string.time_line_event_type_answered_on_other_device;
    }

    @Override
    public final int getTextColor() {
        return R.color.timeline_activity_chat_primary_text_color;
    }

}
