/*
 * Voice call event of type INCOMING_VOICE_CALL with fixed colors, call state and title drawable.
 * The call type, event type, icon, layout string, subtitle drawable and sort order stay
 * overridable. IncomingHuntGroupCallEvent and IncomingVoiceConferenceCallEvent change them.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;
import com.talsatix.contacts.db.phones.EventsTable;

public class IncomingVoiceCallEvent extends CallEvent {

    @Override
    protected CallType getCallType() {
        return CallType.AUDIO;
    }

    @Override
    public EventType getEventType() {
        return EventType.INCOMING_VOICE_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable contactsDb)
    {
        // Final pass-through to CallEvent.store, so subclasses keep the same storage.
        return super.store(contactsDb);
    }

    @Override
    @NonNull
    public final int getCallState() {
        return RouteFlags.FIRST_MODE;
    }

    @Override
    public final int getDescriptionColor()
    {
        return R.color.timeline_fring_call;
    }

    @Override
    public final int getCallTypeColor()
    {
        return R.color.timeline_fring_call;
    }

    @Override
    public int getIconRes() {
        return R.drawable.call_log_voice_fring_incoming;
    }

    @Override
    public final int getTitleRes()
    {
        return R.drawable.storyline_ingoingcall;
    }

    @Override
    public int getLayoutRes2() {
        return R.string.time_line_event_type_fring;
    }

    @Override
    public int getSubtitleRes() {
        return R.drawable.storyline_fring_in_selector;
    }

    @Override
    public int getSortOrder2() {
        return R.string.fring_call;
    }
}
