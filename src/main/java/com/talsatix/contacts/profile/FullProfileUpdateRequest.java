/*
 * Parameters for updating a full profile, combining the shared credentials with setter-supplied
 * values and fields read from a device. setDevice must be called before getParams, which
 * dereferences device; the other fields stay null or false until set.
 */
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
        // sessionToken is sent under userNameKey and secret under userImageUriKey.
        putString(params, ConfigKeys.userNameKey, sessionToken);
        putString(params, ConfigKeys.userImageUriKey, secret);
        putBoolean(params, ConfigKeys.userShowPresenceKey, notify);
        putString(params, ConfigKeys.deviceNameKey, device.getDeviceName());
        // DeviceProfileRequest uses isPrimary for this key, but this request reads hasPrimary.
        putBoolean(params, ConfigKeys.receiveGroupCallsKey, device.hasPrimary());
        return params;
    }

    public FullProfileUpdateRequest(int appType)
    {
        super(appType);
    }

    public final void setSecret(String secret)
    {
        this.secret = secret;
    }

    public final void setSessionToken(String sessionToken)
    {
        this.sessionToken = sessionToken;
    }

    public final void setNotify(boolean notify)
    {
        this.notify = notify;
    }

    public final void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public final void setDevice(AlienContactDevice deviceDTO)
    {
        device = deviceDTO;
    }
}
