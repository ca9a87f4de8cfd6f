package com.talsatix.contacts.profile;

import com.talsatix.config.ConfigKeys;
import com.talsatix.contacts.AlienContactDevice;

import org.json.JSONObject;

public final class FullProfileUpdateRequest extends ProfileRequest
{
    private AlienContactDevice device;
    private String deviceId;
    private boolean notify;
    private String secret;
    private String sessionToken;

    @Override
    public final JSONObject getParams()
    {
        JSONObject params = super.getParams();
        putString(params, ConfigKeys.userIdSnakeKey, deviceId);
        putString(params, ConfigKeys.nativeDeviceIdAltKey, device.getContactId());
        putString(params, ConfigKeys.userNameKey, sessionToken);
        putString(params, ConfigKeys.userImageUriKey, secret);
        putBoolean(params, ConfigKeys.userShowPresenceKey, notify);
        putString(params, ConfigKeys.deviceNameKey, device.getDeviceName());
        putBoolean(params, ConfigKeys.receiveGroupCallsKey, device.hasPrimary());
        return params;
    }

    public FullProfileUpdateRequest(int i)
    {
        super(i);
    }

    public final void setSecret(String str)
    {
        secret = str;
    }

    public final void setSessionToken(String str)
    {
        sessionToken = str;
    }

    public final void setNotify(boolean z)
    {
        notify = z;
    }

    public final void setDeviceId(String str)
    {
        deviceId = str;
    }

    public final void setDevice(AlienContactDevice deviceDTO)
    {
        device = deviceDTO;
    }
}
