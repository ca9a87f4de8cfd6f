/*
 * Parameters for fetching a full profile: the shared credential fields plus the user id set
 * through setDeviceId, which ProfileApi.getFullProfile fills with the app username.
 */
package com.talsatix.contacts.profile;

import com.talsatix.config.ConfigKeys;

import org.json.JSONObject;

public final class FullProfileRequest extends ProfileRequest
{
    private String deviceId;

    public FullProfileRequest(int appType)
    {
        super(appType);
    }

    @Override
    public final JSONObject getParams()
    {
        JSONObject params = super.getParams();
        putString(params, ConfigKeys.userIdSnakeKey, deviceId);
        return params;
    }

    public final void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }
}
