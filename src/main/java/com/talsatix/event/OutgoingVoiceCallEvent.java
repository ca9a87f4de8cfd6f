/*
 * Describes an outgoing one-to-one audio call. Final overrides fix storage, the SECOND_MODE call
 * state, the call colours and the title icon. The call type, event type, icon, label, subtitle and
 * log title stay overridable. GroupCallEvent and the unanswered variant rely on this to keep
 * storage and state while changing how they look.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

public class OutgoingVoiceCallEvent extends CallEvent {

    @Override
    protected CallType getCallType() {
        return CallType.AUDIO;
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.OUTGOING_VOICE_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable database) {
        // This is a final pass-through to CallEvent, so subclasses cannot change how the call is
        // stored.
        return super.store(database);
    }

    @NonNull
    @Override
    public final int getCallState() {
        return RouteFlags.SECOND_MODE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.call_log_call;
    }

    @Override
    public final int getDescriptionColor() {
        return R.color.timeline_fring_call;
    }

    @Override
    public final int getCallTypeColor() {
        return R.color.timeline_fring_call;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_outgoingcall;
    }

    @Override
    public int getLayoutRes2() {
        return R.string.time_line_event_type_fring;
    }

    @Override
    public int getSubtitleRes() {
        return R.drawable.storyline_fring_call_selector;
    }

    @Override
    public int getSortOrder2() {
        return R.string.fring_call;
    }

}
