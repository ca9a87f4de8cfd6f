/*
 * Parameters for removing a group admin. They are built from scratch instead of through
 * super.getParams, so the inherited userId and userName go under the admin keys, followed by the
 * device's id and contact id.
 */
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
        JSONObject params = new JSONObject();
        putString(params, ConfigKeys.adminUserIdKey, userId);
        putString(params, ConfigKeys.adminPasswordKey, userName);
        putString(params, ConfigKeys.brandKey, tenantName);
        // The device id is sent under userIdKey and the contact id under deviceIdKey.
        putString(params, ConfigKeys.userIdKey, device.getDeviceId());
        putString(params, ConfigKeys.deviceIdKey, device.getContactId());
        return params;
    }
}
