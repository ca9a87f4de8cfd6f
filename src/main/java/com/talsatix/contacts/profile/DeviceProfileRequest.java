/*
 * Builds the query parameters for updating one device's profile. It adds the device's ids, name
 * and primary flag on top of the shared credential fields from ProfileRequest.
 */
package com.talsatix.contacts.profile;

import com.talsatix.config.ConfigKeys;
import com.talsatix.contacts.AlienContactDevice;

import org.json.JSONObject;

public final class DeviceProfileRequest extends ProfileRequest
{
    AlienContactDevice device;

    public DeviceProfileRequest(int appType, AlienContactDevice device)
    {
        super(appType);
        this.device = device;
    }

    @Override
    public final JSONObject getParams()
    {
        JSONObject params = super.getParams();
        // getDeviceId is sent under userIdKey and getContactId under nativeDeviceIdKey, matching
        // how ProfileApi.updateDeviceProfile fills the device.
        putString(params, ConfigKeys.userIdKey, device.getDeviceId());
        putString(params, ConfigKeys.deviceNameKey, device.getDeviceName());
        putString(params, ConfigKeys.nativeDeviceIdKey, device.getContactId());
        putBoolean(params, ConfigKeys.receiveGroupCallsKey, device.isPrimary());
        return params;
    }
}
