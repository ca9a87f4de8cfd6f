/*
 * Base parameters shared by the profile requests: the inherited userId, userName and tenantName go
 * under the registered-user, password and brand keys. Subclasses call super.getParams and add
 * their own fields.
 */
package com.talsatix.contacts.profile;

import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.config.ConfigKeys;

import org.json.JSONObject;

public class ProfileRequest extends JsonWebServiceBaseParams
{
    public ProfileRequest(int appType)
    {
        super(appType);
    }

    @Override
    public JSONObject getParams()
    {
        JSONObject params = new JSONObject();
        putString(params, ConfigKeys.registeredUserKey, userId);
        putString(params, ConfigKeys.passwordKey, userName);
        putString(params, ConfigKeys.brandKey, tenantName);
        return params;
    }
}
