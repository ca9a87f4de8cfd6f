package com.talsatix.contacts.profile;

import com.talsatix.config.ConfigKeys;

import org.json.JSONObject;

public final class GroupAdminRequest extends ProfileRequest
{
    private String groupId;
    private String sessionToken;
    private String adminUserId;

    @Override
    public final JSONObject getParams()
    {
        JSONObject params = super.getParams();
        putString(params, ConfigKeys.groupIdCamelKey, groupId);
        putString(params, ConfigKeys.srcUserKey, sessionToken);
        putString(params, ConfigKeys.dstUserKey, adminUserId);
        return params;
    }

    public GroupAdminRequest(int i)
    {
        super(i);
    }

    public final void setGroupId(String str)
    {
        groupId = str;
    }

    public final void setSessionToken(String str)
    {
        sessionToken = str;
    }

    public final void setUserId(String str)
    {
        adminUserId = str;
    }
}
