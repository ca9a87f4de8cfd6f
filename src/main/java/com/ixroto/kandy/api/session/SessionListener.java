/*
 * Receiver for session changes: connection and registration state, errors, raw JSON events, and
 * register, unregister and authentication-failure messages, added and removed through
 * SessionManager.
 */
package com.ixroto.kandy.api.session;

import org.json.JSONObject;

public interface SessionListener {
    void onConnectionStateChanged(ConnectionState state);

    void onRegistrationStateChanged(RegistrationState state);

    void onError(String message);

    void onEvent(JSONObject event);

    void onRegistered(String message);

    void onUnregistered(String message);

    void onAuthFailed(String message);
}
