package com.ixroto.kandy.api.services.group;

public interface m {
    void onGroupDestroyed(com.ixroto.kandy.api.services.f.a_2 arg0);
    void onGroupUpdated(com.ixroto.kandy.api.services.f.h arg0);
    void onParticipantJoined(com.ixroto.kandy.api.services.group.d arg0);
    void onParticipantKicked(com.ixroto.kandy.api.services.f.e arg0);
    void onParticipantLeft(com.ixroto.kandy.api.services.f.f arg0);
}
