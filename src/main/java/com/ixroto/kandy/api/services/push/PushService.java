/*
 * Bridges the inherited Push registration method onto registerDevice, so implementers write
 * registerDevice and sendNotification and get that entry point for free.
 */
package com.ixroto.kandy.api.services.push;

import android.content.Context;

import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.Map;

/**
 * Registers the device using string parameters, and sends notifications addressed by token.
 */
public interface PushService extends com.ixroto.kandy.api.KandySdk.Push {

    void registerDevice(Context context, Map<String, String> params, VoidCallback callback);

    void sendNotification(String token, String payload, VoidCallback callback);


    @Override
    default void a(Context context, Map<String, String> payload, com.ixroto.kandy.api.services.events.OperationCallback listener) {
        // Context and map pass through unchanged; ApiAdapters.voidCallback wraps the listener to
        // fit registerDevice's callback type.
        registerDevice(context, payload, com.ixroto.kandy.api.ApiAdapters.voidCallback(listener));
    }
}
