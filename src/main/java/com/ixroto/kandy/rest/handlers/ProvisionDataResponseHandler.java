package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.JsonWrapper;
import com.ixroto.kandy.api.services.events.ProvisionDataCallback;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class ProvisionDataResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyProvisionDataResponseHandler";

    /**
     * Listener will be notified about the progress of provision data retrieving.
     *
     * @param callback Listener which you want to notify.
     */
    public ProvisionDataResponseHandler(ProvisionDataCallback callback) {
        super(callback);
    }

    @Override
    public void onSuccess(JSONObject json) {
        KandyLog.logDebug(TAG, "parseResponse():");

        // With no listener the response is dropped without any logging of its content.
        if (listener != null) {
            KandyLog.logDebug(TAG, "parseResponse():onRequestSucceded()");

            JsonWrapper data = new JsonWrapper();
            KandyLog.logDebug("KandyUserProvisionData", "fromJSON: json: " + json);
            // The JSON is passed on as received, with no parsing or copying. The listener gets the
            // same object.
            data.json = json;
            ((ProvisionDataCallback) listener).onResult(data);
        }
    }
}
