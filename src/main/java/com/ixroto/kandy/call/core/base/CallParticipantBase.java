/*
 * Fixes one participant address when the object is built and exposes it read-only to CallMarker
 * subclasses. No setter exists, so the address never changes after construction.
 */
package com.ixroto.kandy.call.core.base;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.call.core.spi.CallMarker;

/**
 * Model for call participants.
 * 
 */
public abstract class CallParticipantBase implements CallMarker {

    private UserUri participant;

    public CallParticipantBase(UserUri participant) {
        super();
        this.participant = participant;
    }

    public final UserUri getParticipant() {
        return participant;
    }

}
