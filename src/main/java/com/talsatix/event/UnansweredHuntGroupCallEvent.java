/*
 * An unanswered incoming voice call from a hunt group, marked as FixedNameEvent and given its own
 * event type.
 */
package com.talsatix.event;

public final class UnansweredHuntGroupCallEvent extends UnansweredIncomingVoiceCallEvent implements FixedNameEvent {

    @Override
    public final EventType getEventType() {
        return EventType.UNANSWERED_HUNT_GROUP_CALL;
    }

}
