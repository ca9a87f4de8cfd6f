/*
 * Reads the minimum supported Android version from a server JSON reply and passes it, or null, to
 * the registered message handler. The parse never throws to the caller: missing keys and JSON
 * errors are only logged, and the handler is still called.
 */
package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class
        AppVersionCheckResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyAppVersionCheckResponseHandler";

    private static final String VERSION = "min_supported_version";

    private static final String DATA_FOR_ANDROID = "android";    //$NON-NLS-1$

    public AppVersionCheckResponseHandler(EventHandler listener) {
        super(listener);
    }

    @Override
    public void onSuccess(JSONObject json) {
        KandyLog.logDebug(TAG, "parseResponse: result: " + json);

        // Stays null unless both the "android" object and its version key are present, e.g.
        // {"android":{"min_supported_version":"2.1"}} yields "2.1".
        String version = null;

        try {
            if ((json != null) && json.has(DATA_FOR_ANDROID)) {
                final JSONObject jsonParser = json.getJSONObject(DATA_FOR_ANDROID);
                if ((jsonParser != null) && jsonParser.has(VERSION)) {
                    version = jsonParser.getString(VERSION);
                }
            } else {
                KandyLog.logDebug(TAG, "parseResponse: result=NULL");
            }
        } catch (JSONException e) {
            KandyLog.logError(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        // The listener given to the constructor must be a MessageHandler, or this cast fails.
        if (listener != null) {
            ((MessageHandler) listener).handleMessage(version);
        }
    }
}
