/*
 * Contract for a handler that is initialized with a context and a string map, submits requests by
 * method and body, and is given an EventCallback.
 */
package com.ixroto.kandy.base.handler.callback;

import android.content.Context;

import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.events.model.EventCallback;

import java.util.Map;

public interface HandlerCallback {
    public void initialize(Context context, Map<String, String> map, VoidCallback cb);

    void submitRequest(String method, String body, VoidCallback cb);

    void setConfig(EventCallback config);
}
