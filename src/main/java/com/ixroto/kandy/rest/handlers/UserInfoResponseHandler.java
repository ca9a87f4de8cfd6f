package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.UserProvisionInfo;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class UserInfoResponseHandler extends ResponseHandler {
    /**
     * Same tag string as ProvisionInfoResponseHandler, so log lines from both classes show up
     * under one tag.
     */
    private static final String TAG = "KandyProvisionInfoResponseHandler";

    /**
     * Listener will be notified about the properties of the answer and successful result.
     *
     * @param callback Connect listener which you want to notify.
     */
    public UserInfoResponseHandler(UserProvisionInfoCallback callback) {
        super(callback);
    }

    @Override
    public void onSuccess(JSONObject json) {
        KandyLog.logDebug(TAG, "parseResponse():");
        // With no listener the response is neither parsed nor reported.
        if (listener != null) {
            KandyLog.logDebug(TAG, "parseResponse():onRequestSucceded()");

            // A new object is filled for each response.
            UserProvisionInfo data = new UserProvisionInfo();
            data.loadFromJson(json);
            ((UserProvisionInfoCallback) listener).onResult(data);
        }
    }
}
