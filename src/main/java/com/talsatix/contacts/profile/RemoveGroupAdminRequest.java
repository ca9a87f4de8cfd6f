package com.talsatix.contacts.profile;

import android.support.annotation.NonNull;

import com.talsatix.config.ConfigKeys;
import com.talsatix.contacts.AlienContactDevice;

import org.json.JSONObject;

public final class RemoveGroupAdminRequest extends ProfileRequest
{
    AlienContactDevice device;

    public RemoveGroupAdminRequest(int appType, AlienContactDevice device)
    {
        super(appType);
        this.device = device;
    }

    @NonNull
    @Override
    public final JSONObject getParams()
    {
        JSONObject jSONObject = new JSONObject();
        putString(jSONObject, ConfigKeys.adminUserIdKey, userId);
        putString(jSONObject, ConfigKeys.adminPasswordKey, userName);
        putString(jSONObject, ConfigKeys.brandKey, tenantName);
        putString(jSONObject, ConfigKeys.userIdKey, device.getDeviceId());
        putString(jSONObject, ConfigKeys.deviceIdKey, device.getContactId());
        return jSONObject;
    }
}
