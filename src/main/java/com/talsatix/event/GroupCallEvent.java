/*
 * Reuses the outgoing voice-call event for group calls, swapping the call type, event type, icon,
 * text and subtitle resources. It treats every user as valid by returning true from isValidUser.
 * Storage, call state, colours and title icon stay those of OutgoingVoiceCallEvent, because those
 * overrides are final there.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;

public final class GroupCallEvent extends OutgoingVoiceCallEvent {

    @NonNull
    @Override
    protected final CallType getCallType() {
        return CallType.GROUP_CALL;
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.OUTGOING_VOICE_CONFERENCE_CALL;
    }

    @Override
    public final boolean isValidUser() {
        return true;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_group;
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_group;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_group_selector;
    }

    @Override
    public final int getSortOrder2() {
        return R.string.log_call_group_callt;
    }

}
