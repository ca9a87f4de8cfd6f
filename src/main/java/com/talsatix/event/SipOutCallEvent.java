/*
 * Describes an outgoing audio call placed through SIP, with a fixed AUDIO type, the SECOND_MODE
 * state and outgoing-call resources. It widens event matching so that a new SIP-out event for the
 * same user counts as the same event.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

public final class SipOutCallEvent extends CallEvent {

    @NonNull
    @Override
    protected final CallType getCallType() {
        return CallType.AUDIO;
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.SIP_OUT_CALL;
    }

    @Override
    public final boolean isSameEvent(@NonNull BaseEvent newEvent) {
        // Example: two SIP-out events for one user id match even when super.isSameEvent returns
        // false, but a SIP-out event compared with another event type for that user does not. When
        // userId is null, only the superclass test applies.
        return super.isSameEvent(newEvent) || userId != null && userId.equals(newEvent.userId) && newEvent.getEventType() == EventType.SIP_OUT_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable database) {
        return super.store(database);
    }

    @NonNull
    @Override
    public final int getCallState() {
        return RouteFlags.SECOND_MODE;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_call_out;
    }

    @Override
    public final int getDescriptionColor() {
        return R.color.timeline_outgoing_call;
    }

    @Override
    public final int getCallTypeColor() {
        return R.color.timeline_outgoing_call;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_outgoingcall;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_sipout;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_fringout_selector;
    }

    @Override
    public final int getSortOrder2() {
        return R.string.log_call_sip;
    }

}
