package com.ixroto.kandy.api.services.d;

/** The same void callback as events.OperationCallback, under the name the typing and history callers use. */
public abstract class v extends com.ixroto.kandy.api.services.events.OperationCallback {
}
