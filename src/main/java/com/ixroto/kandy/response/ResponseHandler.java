/*
 * Base for response handlers: it holds the listener, leaves success parsing to onSuccess in
 * subclasses, and sends error codes and messages through handleEvent.
 */
package com.ixroto.kandy.response;

import com.ixroto.kandy.api.services.events.EventHandler;

import org.json.JSONObject;

public abstract class ResponseHandler
{
    public abstract void onSuccess(JSONObject responseBodyJson);

    /**
     * Constructor with event handler
     */
    public ResponseHandler(EventHandler listener)
    {
        this.listener = listener;
    }

    protected EventHandler listener;

    public final void handleEvent(int errorId, String message) {
        // With no listener the error is dropped silently.
        if (listener != null) {
            listener.handleEvent(errorId, message);
        }
    }
}
