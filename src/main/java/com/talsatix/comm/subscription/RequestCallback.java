/*
 * Receives either a request's JSON response or an error code and message.
 */
package com.talsatix.comm.subscription;

import org.json.JSONObject;

public interface RequestCallback {

    void onResponseSucceeded(JSONObject response);

    void onResponseFailed(int errorCode, String message);
}
