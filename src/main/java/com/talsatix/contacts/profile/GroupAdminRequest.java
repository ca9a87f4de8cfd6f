/*
 * Parameters for the groups/admin POST, naming a group and two users: sessionToken is sent as the
 * source user and adminUserId as the destination. ProfileApi.updateGroupAdmin sets sessionToken to
 * the app username.
 */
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

    public GroupAdminRequest(int appType)
    {
        super(appType);
    }

    public final void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public final void setSessionToken(String sessionToken)
    {
        this.sessionToken = sessionToken;
    }

    /**
     * This sets adminUserId, which getParams sends under dstUserKey.
     */
    public final void setUserId(String adminUserId)
    {
        this.adminUserId = adminUserId;
    }
}
