package com.ixroto.kandy.api.services.events;

public interface ProvisionDataCallback {
    void onResult(com.ixroto.kandy.api.services.events.JsonWrapper arg0);
}
