/*
 * Same flow as the domain token handler but for a user token: reads "user_access_token", wraps it
 * in a StringWrapper and hands it to the access token handler; a missing key is reported as code
 * 10501.
 */
package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.provisioning.params.StringWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer must not create instances of this class, it should be used internally by Kandy SDK.
 */
public final class UserAccessTokenResponseHandler extends ResponseHandler {

    public UserAccessTokenResponseHandler(AccessTokenResponseHandler listener) {
        super(listener);
    }

    @Override
    public void onSuccess(JSONObject json) {
        try {
            // A missing key throws here, before the wrapper is built.
            String accessToken = json.getString("user_access_token");
            StringWrapper wrapper = new StringWrapper(accessToken);
            ((AccessTokenResponseHandler) listener).onAccessTokenReceived(wrapper);
        } catch (JSONException e) {
            handleEvent(10501, e.getLocalizedMessage());
        }
    }
}
