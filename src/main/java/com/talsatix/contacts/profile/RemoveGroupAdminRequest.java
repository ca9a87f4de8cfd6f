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
        putString3(jSONObject, ConfigKeys.adminUserIdKey, userId);
        putString3(jSONObject, ConfigKeys.adminPasswordKey, userName);
        putString3(jSONObject, ConfigKeys.brandKey, tenantName);
        putString3(jSONObject, ConfigKeys.userIdKey, device.getDeviceId());
        putString3(jSONObject, ConfigKeys.deviceIdKey, device.getContactId());
        return jSONObject;
    }
}
