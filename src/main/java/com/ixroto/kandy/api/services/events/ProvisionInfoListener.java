package com.ixroto.kandy.api.services.events;

public interface ProvisionInfoListener {
    void a(com.ixroto.kandy.api.services.events.ab userProvisionInfo);
    void a(int responseCode, String err);
}
