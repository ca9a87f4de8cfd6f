package com.talsatix.contacts.profile;

import android.support.annotation.NonNull;

import com.talsatix.config.ConfigKeys;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactAttribute;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileParser
{
    public static ContactInfo parseJson(String str)
    {
        try
        {
            return parseJsonObject(new JSONObject(str));
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static ContactInfo parseJsonObject(@NonNull JSONObject jSONObject)
    {
        LogManager2.logger.debug("parseJsonObject jsonObject: " + jSONObject.toString());
        ContactInfo contactInfo = new ContactInfo();

        try
        {
            JSONArray jSONArray = jSONObject.getJSONArray(ConfigKeys.profilesKey);
            JSONObject jSONObject2 = (JSONObject) jSONArray.get(0);
            JSONObject jSONObject3 = (JSONObject) jSONObject2.get(ConfigKeys.userKey);
            ContactDTO contactDTO = new ContactDTO();
            contactDTO.normalizedName = jSONObject3.getString("number");
            contactDTO.displayName = "";

            String str;
            if (jSONObject3.has(ConfigKeys.accountNameKey))
            {
                contactDTO.displayName = jSONObject3.getString(ConfigKeys.accountNameKey);
            }

            if (jSONObject3.has("image"))
            {
                contactDTO.label = jSONObject3.getString("image");
            }
            else
            {
                contactDTO.label = "";
            }

            contactDTO.isFavorite = jSONObject3.getBoolean(ConfigKeys.showPresenceKey);

            if (jSONObject3.has("user_group_admin"))
            {
                contactDTO.isBlocked = jSONObject3.getBoolean("user_group_admin");
            }

            ArrayList<AlienContactDevice> arrayList = new ArrayList<>();
            if (jSONObject2.has(ConfigKeys.devicesKey))
            {
                JSONArray jSONArray2 = (JSONArray) jSONObject2.get(ConfigKeys.devicesKey);
                for (int i = 0; i < jSONArray2.length(); i++)
                {
                    JSONObject jSONObject4 = jSONArray2.getJSONObject(i);
                    AlienContactDevice deviceDTO = new AlienContactDevice();
                    deviceDTO.setContactId(jSONObject4.getString(ConfigKeys.deviceIdSnakeKey));

                    if (jSONObject4.has(ConfigKeys.deviceNameKey))
                    {
                        deviceDTO.setDeviceName(jSONObject4.getString(ConfigKeys.deviceNameKey));
                    }

                    if (jSONObject4.has(ConfigKeys.userIdSnakeKey))
                    {
                        deviceDTO.setDeviceId(jSONObject4.getString(ConfigKeys.userIdSnakeKey));
                    }

                    deviceDTO.setPrimary(jSONObject4.getBoolean(ConfigKeys.receiveGroupCallsKey));
                    arrayList.add(deviceDTO);
                }
            }

            ArrayList<ContactAttribute> arrayList2 = new ArrayList<>();
            if (jSONObject2.has(ConfigKeys.groupsKey))
            {
                JSONArray jSONArray3 = jSONObject2.getJSONArray(ConfigKeys.groupsKey);
                for (int i = 0; i < jSONArray3.length(); i++)
                {
                    JSONObject jSONObject5 = (JSONObject) jSONArray3.get(i);
                    ContactAttribute contactAttribute = new ContactAttribute();
                    contactAttribute.setValue(jSONObject5.getString(ConfigKeys.groupIdKey));
                    contactAttribute.setType(jSONObject5.getString(ConfigKeys.groupTypeKey));
                    arrayList2.add(contactAttribute);
                }
            }

            if (jSONObject3 != null)
            {
                str = jSONObject3.optString(ConfigKeys.maxAllowedDevicesKey);
                String optString = jSONObject3.optString(ConfigKeys.activeDevicesKey);
                String optString2 = jSONObject3.optString(ConfigKeys.maxConcurrentCallsKey);
                boolean optBoolean = jSONObject3.optBoolean(ConfigKeys.outCallAvailableKey);
                contactInfo.setSubscriberId(str);
                contactInfo.setDomain(optString);
                contactInfo.setNickname(optString2);
                contactInfo.setActive(optBoolean);
            }

            contactInfo.setUserType(contactDTO);
            contactInfo.setEntries(arrayList);
            contactInfo.setAttributes(arrayList2);
        }
        catch (JSONException e)
        {
            LogManager2.logger.error("GetDeviceFullProfileParser parseJsonObject failed error: " + e);
            e.printStackTrace();
        }

        return contactInfo;
    }
}
