/*
 * Handles the reply to a credential validation request: reads the user's token, API key and
 * secret, device id, ids, password and domain, stores them in the shared user and KandyUser from
 * the KandyCore state manager, and hands the same values to the CallStateListener inside a
 * FileMetadata. A null reply or a JSONException is reported as code 10501.
 */
package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.call.CallStateListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.User;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.provisioning.params.FileMetadata;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class ValidationResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyValidationResponseHandler";

    /**
     * Listener will be notified about the result.
     * @param callStateListener Call state listener which you want to notify.
     */
    public ValidationResponseHandler(CallStateListener callStateListener) {
        super(callStateListener);
    }

    @Override
    public void onSuccess(JSONObject json) {

        // The response carries credentials, so its content is not logged.
        KandyLog.logDebug(TAG, "parseResponse: result: " + (json == null ? "null" : "received"));

        if (json == null) {
            handleEvent(10501, " empty response");
            return;
        }

        try {
            final JSONObject jsonParser = json;
                // optString yields an empty string, not null, for a missing key, so these four
                // reads never fail and an absent token is stored as an empty string.
                String userAccessToken = jsonParser.optString("user_access_token");
                String userApiKey = jsonParser.optString("user_api_key");
                String userApiSecret = jsonParser.optString("user_api_secret");
                String userKandyDeviceId = jsonParser.optString("device_id");

                // full_user_id is required: getString throws if it is missing, and because all
                // reads come before the writes below, the stored user is then left unchanged.
                String userId = jsonParser.getString("full_user_id");
                String user = jsonParser.optString("user_id");

                // Read only when media on hold is not disabled, in which case a missing password
                // fails the whole parse; otherwise null is stored.
                String password = null;
                if (!KandyGlobalSettings.getInstance().isMediaOnHoldDisabled()){
                    password = jsonParser.getString("user_password");
                }
            String domainName = jsonParser.optString("domain_name");

                User stateUser = KandyCore.getInstance().getStateManager().getUser();
                KandyLog.logDebug(TAG, "parseResponse: userId: " + userId);
                stateUser.setKandyDeviceId(userKandyDeviceId);
                stateUser.setAccessToken(userAccessToken);
                stateUser.setUserApiKey(userApiKey);
                stateUser.setUserApiSecret(userApiSecret);
                stateUser.setUserId(userId);
                stateUser.setUser(user);
                stateUser.setPassword(password);
                KandyCore.getInstance().getStateManager().getKandyUser().setDomainName(domainName);
            // Each value travels in a fixed FileMetadata slot, such as the device id as local path
            // and the access token as message id, so a receiver must read the same slots.
            FileMetadata fileMetadata = new FileMetadata();
            fileMetadata.setLocalPath(userKandyDeviceId);
            fileMetadata.setMessageId(userAccessToken);
            fileMetadata.setChecksum(userApiKey);
            fileMetadata.setSize(userApiSecret);
            fileMetadata.setName(userId);
            fileMetadata.setThumbnailUrl(user);
            fileMetadata.setUrl(password);
            fileMetadata.setOriginalUrl(domainName);
            ((CallStateListener)listener).onResult(fileMetadata);
        } catch (JSONException e) {
            handleEvent(10501, e.getLocalizedMessage());
        }
    }
}
