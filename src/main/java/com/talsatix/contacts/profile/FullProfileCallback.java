/*
 * Handles a successful full-profile fetch. It caches the raw response JSON in the start
 * preferences, then passes the parsed ContactInfo to a ProfileCallback.
 */
package com.talsatix.contacts.profile;

import android.content.SharedPreferences;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import org.json.JSONObject;

public final class FullProfileCallback extends ResponseHandler
{
    public FullProfileCallback(ResponseCallback responseCallback)
    {
        super(responseCallback);
    }

    @Override
    public final void handleSuccess(JSONObject response)
    {
        LogManager.logger.debug("GetDeviceFullProfileHandler handleRequestSuccede " + response);
        SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
        edit.putString("profile_json_data_key", response.toString());
        // commit writes synchronously, so the JSON is stored before the callback below runs; that
        // callback must be a ProfileCallback or the cast fails.
        edit.commit();
        ((ProfileCallback) callback).onProfileLoaded(ProfileParser.parseJsonObject(response));
    }
}
