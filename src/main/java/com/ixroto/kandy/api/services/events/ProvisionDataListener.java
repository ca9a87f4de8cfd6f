package com.ixroto.kandy.api.services.events;

/** Receives the call access data of a user. */
public abstract class ProvisionDataListener extends ProvisionDataCallback {
}
