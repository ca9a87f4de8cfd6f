package com.ixroto.kandy.api.services.events;

/** Receives provision data as JSON. */
public abstract class ProvisionDataCallback extends EventHandler {
    public abstract void onResult(JsonWrapper data);
}
