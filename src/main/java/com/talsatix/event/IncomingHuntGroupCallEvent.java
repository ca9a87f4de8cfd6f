/*
 * Incoming voice call event that differs from IncomingVoiceCallEvent only in its event type and
 * its sort order string.
 */
package com.talsatix.event;

import com.talsatix.R;

/**
 * Hunt group call
 */
public final class IncomingHuntGroupCallEvent extends IncomingVoiceCallEvent {

    @Override
    public final EventType getEventType() {
        return EventType.INCOMING_HUNT_GROUP_CALL;
    }

    @Override
    public final int getSortOrder2() {
        return R.string.hunt_group_call;
    }
}
