package com.ixroto.kandy.api.services.events;

public interface u {
    void a(com.ixroto.kandy.api.services.events.ab userProvisionInfo);
    void a(int responseCode, String err);
}
