package com.ixroto.kandy.api.services.f;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.services.calls.UserUri;

/** A group event about participants: who did it and to whom. */
public interface ParticipantsChange extends GroupEventInfo {
    UserUri getInitiator();

    java.util.List<UserUri> getParticipants();

    default com.ixroto.kandy.api.services.calls.UserAddress i() {
        return ApiAdapters.record(getInitiator());
    }

    default java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> j() {
        return ApiAdapters.records(getParticipants());
    }
}
