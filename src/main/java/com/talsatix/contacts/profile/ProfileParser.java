/*
 * Turns a full-profile JSON reply into a ContactInfo, reading only the first entry of the profiles
 * array. The user object fills a ContactDTO and several ContactInfo fields. The devices array
 * becomes AlienContactDevice entries and the groups array becomes ContactAttribute entries. A
 * JSONException stops parsing, and the ContactInfo is returned with whatever was set before the
 * failure.
 */
package com.talsatix.contacts.profile;

import android.support.annotation.NonNull;

import com.talsatix.config.ConfigKeys;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactAttribute;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileParser
{
    /**
     * Returns null when the text is not a JSON object; otherwise the result is never null, even if
     * the content fails to parse.
     */
    public static ContactInfo parseJson(String json)
    {
        try
        {
            return parseJsonObject(new JSONObject(json));
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static ContactInfo parseJsonObject(@NonNull JSONObject json)
    {
        LogManager.logger.debug("parseJsonObject jsonObject: " + json.toString());
        ContactInfo contactInfo = new ContactInfo();

        try
        {
            // A missing or empty profiles array throws JSONException and leaves contactInfo empty.
            JSONArray profiles = json.getJSONArray(ConfigKeys.profilesKey);
            JSONObject profile = (JSONObject) profiles.get(0);
            JSONObject user = (JSONObject) profile.get(ConfigKeys.userKey);
            ContactDTO contactDTO = new ContactDTO();
            // number, accountNameKey and image map onto normalizedName, displayName and label.
            // displayName and label default to an empty string when absent, while number is
            // required.
            contactDTO.normalizedName = user.getString("number");
            contactDTO.displayName = "";

            String maxAllowedDevices;
            if (user.has(ConfigKeys.accountNameKey))
            {
                contactDTO.displayName = user.getString(ConfigKeys.accountNameKey);
            }

            if (user.has("image"))
            {
                contactDTO.label = user.getString("image");
            }
            else
            {
                contactDTO.label = "";
            }

            // showPresenceKey is required and becomes isFavorite; the optional user_group_admin
            // flag becomes isBlocked and is otherwise left unset.
            contactDTO.isFavorite = user.getBoolean(ConfigKeys.showPresenceKey);

            if (user.has("user_group_admin"))
            {
                contactDTO.isBlocked = user.getBoolean("user_group_admin");
            }

            ArrayList<AlienContactDevice> devices = new ArrayList<>();
            if (profile.has(ConfigKeys.devicesKey))
            {
                JSONArray devicesJson = (JSONArray) profile.get(ConfigKeys.devicesKey);
                for (int i = 0; i < devicesJson.length(); i++)
                {
                    JSONObject deviceJson = devicesJson.getJSONObject(i);
                    AlienContactDevice deviceDTO = new AlienContactDevice();
                    // deviceIdSnakeKey is required and stored as the contact id, while the
                    // optional userIdSnakeKey is stored as the device id.
                    deviceDTO.setContactId(deviceJson.getString(ConfigKeys.deviceIdSnakeKey));

                    if (deviceJson.has(ConfigKeys.deviceNameKey))
                    {
                        deviceDTO.setDeviceName(deviceJson.getString(ConfigKeys.deviceNameKey));
                    }

                    if (deviceJson.has(ConfigKeys.userIdSnakeKey))
                    {
                        deviceDTO.setDeviceId(deviceJson.getString(ConfigKeys.userIdSnakeKey));
                    }

                    // receiveGroupCallsKey is required; a device lacking it aborts the whole
                    // parse, so no devices or groups are set.
                    deviceDTO.setPrimary(deviceJson.getBoolean(ConfigKeys.receiveGroupCallsKey));
                    devices.add(deviceDTO);
                }
            }

            ArrayList<ContactAttribute> groups = new ArrayList<>();
            if (profile.has(ConfigKeys.groupsKey))
            {
                JSONArray groupsJson = profile.getJSONArray(ConfigKeys.groupsKey);
                for (int i = 0; i < groupsJson.length(); i++)
                {
                    JSONObject groupJson = (JSONObject) groupsJson.get(i);
                    ContactAttribute contactAttribute = new ContactAttribute();
                    // Each group needs both groupIdKey and groupTypeKey, stored as value and type.
                    contactAttribute.setValue(groupJson.getString(ConfigKeys.groupIdKey));
                    contactAttribute.setType(groupJson.getString(ConfigKeys.groupTypeKey));
                    groups.add(contactAttribute);
                }
            }

            if (user != null)
            {
                // optString gives an empty string for a missing key and optBoolean gives false, so
                // these calls never throw. maxAllowedDevices, activeDevices and maxConcurrentCalls
                // are stored in subscriberId, domain and nickname.
                maxAllowedDevices = user.optString(ConfigKeys.maxAllowedDevicesKey);
                String activeDevices = user.optString(ConfigKeys.activeDevicesKey);
                String maxConcurrentCalls = user.optString(ConfigKeys.maxConcurrentCallsKey);
                boolean outCallAvailable = user.optBoolean(ConfigKeys.outCallAvailableKey);
                contactInfo.setSubscriberId(maxAllowedDevices);
                contactInfo.setDomain(activeDevices);
                contactInfo.setNickname(maxConcurrentCalls);
                contactInfo.setActive(outCallAvailable);
            }

            // These three setters run only after every required field has parsed, so a failure
            // anywhere above leaves them all unset.
            contactInfo.setUserType(contactDTO);
            contactInfo.setEntries(devices);
            contactInfo.setAttributes(groups);
        }
        catch (JSONException e)
        {
            LogManager.logger.error("GetDeviceFullProfileParser parseJsonObject failed error: " + e);
            e.printStackTrace();
        }

        return contactInfo;
    }
}
