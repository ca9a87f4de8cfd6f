package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.call.CallListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.provisioning.params.HeaderEnhancementProvisionInfo;

import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class ProvisionInfoResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyProvisionInfoResponseHandler";

    /**
     * Listener will be notified about the progress of provision info retrieving.
     *
     * @param callListener Call listener which you want to notify.
     */
    public ProvisionInfoResponseHandler(CallListener callListener) {
        super(callListener);
    }

    @Override
    public void onSuccess(JSONObject json) {
        KandyLog.logDebug(TAG, "parseResponse():");
        // With no listener the response is neither parsed nor reported.
        if (listener != null) {
            KandyLog.logDebug(TAG, "parseResponse():onRequestSucceded()");
            // A new object is built for each response, so results already given to listeners are
            // left unchanged.
            HeaderEnhancementProvisionInfo data = new HeaderEnhancementProvisionInfo();
            data.fromJson(json);
            ((CallListener) listener).onResult(data);
        }
    }
}
