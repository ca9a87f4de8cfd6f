/*
 * Builds a UserProfileParams from the whole REST response through fromJson and passes it to the
 * UserProfileCallback given to the constructor, when that callback is not null.
 */
package com.ixroto.kandy.profile.response;

import com.ixroto.kandy.api.services.profile.UserProfileCallback;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONObject;

public final class ProfileResponseHandler extends ResponseHandler {

    UserProfileCallback profileCallback;

    /**
     * @param listener listener which should be notify about result
     */
    public ProfileResponseHandler(UserProfileCallback listener) {
        super(listener);
        // A typed copy kept so onSuccess can call onUserProfileReceived without a cast.
        profileCallback = listener;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        UserProfileParams params = new UserProfileParams();
        params.fromJson(result);

        if (profileCallback != null) {
            profileCallback.onUserProfileReceived(params);
        }
    }
}
