/*
 * Copies user provisioning data from a server reply into the shared user held by the KandyCore
 * state manager, then passes that user to the MessageListener. A null reply, or one without a
 * "user_data" object, is reported as code 10501 and leaves the user untouched. Every other field
 * is read in its own try block, so a missing field only yields null and is logged while the rest
 * are still read. Some values come from the top level of the reply, others from the nested
 * user_data object.
 */
package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.call.MessageListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.User;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class ProvisionResponseHandler extends ResponseHandler {
    private static final String TAG = "KandyProvisionResponseHandler";

    /**
     * Listener will be notified about the properties of the answer and successful result.
     *
     * @param connectListener Connect listener which you want to notify.
     */
    public ProvisionResponseHandler(MessageListener connectListener) {
        // The base class keeps this as listener, and it is cast to MessageListener when the result
        // is delivered.
        super(connectListener);
    }

    @Override
    public void onSuccess(JSONObject json) {
        // The response carries credentials, so its content is not logged.
        KandyLog.logDebug(TAG, "parseResponse: " + (json == null ? "null" : "received"));

        // Checked first so that the later getJSONObject call is never made on null.
        if (json == null) {
            handleEvent(10501, " empty response");
            return;
        }

        // getJSONObject throws rather than returning null when the key is missing, so null here
        // means the catch ran.
        JSONObject data = null;
        try {
            data = json.getJSONObject("user_data");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        if (data == null) {
            handleEvent(10501, " empty response");
            return;
        }

        String userName = null;
        try {
            userName = json.getString("user_id");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        // The phone numbers and country code come from user_data; the ids, token, API key, secret,
        // domain and password come from the top level.
        String virtualPhoneNumber = null;
        try {
            virtualPhoneNumber = data.getString("user_virtual_phone_number");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        String countryCode = null;
        try {
            countryCode = data.getString("user_country_code");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        String fullUserId = null;
        try {
            fullUserId = json.getString("full_user_id");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        String userPhoneNumber = null;
        try {
            userPhoneNumber = data.getString("user_phone_number");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }
        String accessToken = null;
        try {
            accessToken = json.getString("user_access_token");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }
        String userApiKey = null;
        try {
            userApiKey = json.getString("user_api_key");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        String userApiSecret = null;
        try {
            userApiSecret = json.getString("user_api_secret");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }


        String userDomain = null;
        try {
            userDomain = json.getString("domain_name");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        String password = null;
        try {
            password = json.getString("user_password");
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "parseResponse: " + e.getLocalizedMessage());
        }

        // Every setter below runs even for fields that were missing, so a value absent from this
        // reply overwrites any earlier one with null.
        User user = KandyCore.getInstance().getStateManager().getUser();

        // Only the full user id is logged, not the credentials read above.
        KandyLog.logDebug(TAG, "parseResponse: userId: " + fullUserId);
        user.setUserId(fullUserId);
        user.setUser(userName);
        user.setPassword(password);
        user.setPhoneNumber(userPhoneNumber);
        user.setVirtualPhoneNumber(virtualPhoneNumber);
        user.setAccessToken(accessToken);
        user.setCountryCode(countryCode);
        user.setUserApiKey(userApiKey);
        user.setUserApiSecret(userApiSecret);

        // The domain goes to the separate KandyUser object, not to the User filled above.
        KandyCore.getInstance().getStateManager().getKandyUser().setDomainName(userDomain);

        ((MessageListener) listener).onResult(user);
    }
}
