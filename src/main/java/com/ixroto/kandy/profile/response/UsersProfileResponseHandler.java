package com.ixroto.kandy.profile.response;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.profile.UserProfileListCallback;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the response from the Kandy Rest call and delivers a list of {@link UserProfileParams}
 * to the registered listener.
 */
public final class UsersProfileResponseHandler extends ResponseHandler {

    private static final String TAG = "KandyUsersProfileResponseHandler";

    /**
     * Explicit constructor
     *
     * @param listener listener which should be notify about result
     */
    public UsersProfileResponseHandler(UserProfileListCallback listener) {
        super(listener);
    }

    /**
     * Parse the response from the Kandy Rest call and delivers a list of {@link UserProfileParams}
     * to the registered listener.
     *
     * @param result JSON object obtained from the Kandy Rest call to have the users profile response.
     */
    @Override
    public final void onSuccess(JSONObject result) {
        KandyLog.logDebug(TAG, " parseResponse: " + result);

        JSONObject userProfileObject;
        JSONArray responseUsersProfiles;
        List<UserProfileParams> usersProfile = new ArrayList<>();

        try {
            // A missing or non-array "profiles" key throws to the catch, so the listener gets
            // 90001 instead of a list.
            responseUsersProfiles = result.getJSONArray("profiles");

            if (responseUsersProfiles != null) {
                for (int i = 0; i < responseUsersProfiles.length(); i++) {
                    // A non-object entry throws and aborts the whole parse with 90001. Profiles
                    // parsed before it are discarded rather than delivered.
                    userProfileObject = responseUsersProfiles.getJSONObject(i);
                    if (userProfileObject != null) {
                        UserProfileParams params = new UserProfileParams();
                        params.fromJson(userProfileObject);
                        usersProfile.add(params);
                    }
                }
            }
            // The list is delivered even when empty. The listener must be a
            // UserProfileListCallback for this cast.
            if (listener != null) {
                ((UserProfileListCallback) listener).onUserProfilesReceived(usersProfile);
            }
        } catch (JSONException e) {
            KandyLog.logError(TAG, "parseResponse: " + e.getLocalizedMessage());
            if (listener != null) {
                listener.handleEvent(90001, "Invalid response from server");
            }
        }
    }
}
