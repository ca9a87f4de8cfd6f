package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.call.NotificationListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.provisioning.params.BooleanWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class UserExistenceResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyUserExistenceDataResponseHandler";

    /**
     * Listener will be notified about the progress of user existence data retrieving.
     *
     * @param notificationListener Listener which you want to notify.
     */
    public UserExistenceResponseHandler(NotificationListener notificationListener) {
        super(notificationListener);
    }

    @Override
    public void onSuccess(JSONObject json) {
        // A missing "exists" key ends in error 10501. Any value other than true, in any letter
        // case, is reported as false.
        try {
            KandyLog.logDebug(TAG, "parseResponse: " + json);

            // The log above runs first, so a null response is logged before the error is raised.
            if (json == null) {
                handleEvent(10501, " empty response");
                return;
            }

            ((NotificationListener) listener).onResult(new BooleanWrapper(Boolean.parseBoolean(json.getString("exists"))));

        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
            handleEvent(10501, e.getLocalizedMessage());
        }
    }
}
