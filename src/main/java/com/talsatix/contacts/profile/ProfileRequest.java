package com.talsatix.contacts.profile;

import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.config.ConfigKeys;

import org.json.JSONObject;

public class ProfileRequest extends JsonWebServiceBaseParams
{
    public ProfileRequest(int i)
    {
        super(i);
    }

    @Override
    public JSONObject getParams()
    {
        JSONObject jSONObject = new JSONObject();
        putString(jSONObject, ConfigKeys.registeredUserKey, userId);
        putString(jSONObject, ConfigKeys.passwordKey, userName);
        putString(jSONObject, ConfigKeys.brandKey, tenantName);
        return jSONObject;
    }
}
