/*
 * Holds one device entry of a contact and builds lists of these entries from a JSON reply.
 * parseDevices reads the array under ConfigKeys.devicesKey and makes one AlienContactDevice per
 * element by filling the package-private fields directly. The getters and setters only read and
 * write those four fields, and hasPrimary and isPrimary return the same flag.
 */
package com.talsatix.contacts;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talsatix.config.ConfigKeys;
import com.talsatix.log.LogManager;

/**
 * Represents a single device for an ALien contact.
 */
public final class AlienContactDevice {
    String deviceId;
    String contactId;
    String deviceName;
    boolean primary;

    public final String getContactId() {
        return contactId;
    }

    public final void setContactId(String id) {
        contactId = id;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final void setDeviceName(String name) {
        deviceName = name;
    }

    public final boolean isPrimary() {
        return primary;
    }

    public final void setPrimary(boolean prim) {
        primary = prim;
    }

    public final boolean hasPrimary() {
        return primary;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String id) {
        deviceId = id;
    }

    @NonNull
    public static ArrayList<AlienContactDevice> parseDevices(String json) {
        JSONObject jsonObject;
        ArrayList<AlienContactDevice> devices = new ArrayList<AlienContactDevice>();

        try {
            jsonObject = new JSONObject(json);
            JSONArray data = jsonObject.getJSONArray(ConfigKeys.devicesKey);
            for (int i = 0; i < data.length(); i++) {
                JSONObject json1 = data.getJSONObject(i);
                AlienContactDevice dev = new AlienContactDevice();
                dev.contactId = json1.getString(ConfigKeys.deviceIdSnakeKey);
                dev.deviceId = json1.getString(ConfigKeys.userIdSnakeKey);
                // The name defaults to the contact id value, which getString has already required
                // to be present. A device without a name key is therefore still given a non-null
                // name.
                String name = dev.contactId;
                if (!json1.has(ConfigKeys.deviceNameKey)) {
                    LogManager.logger.debug(" parseContactDeviceFromAlienContact(): no device name key in JSON, json is: " + name.toString());
                } else {
                    name = json1.getString(ConfigKeys.deviceNameKey);
                }

                dev.deviceName = name;
                // The flag comes from the receive-group-calls key. getBoolean throws when that key
                // is missing, which drops this element and every later one.
                dev.primary = json1.getBoolean(ConfigKeys.receiveGroupCallsKey);

                devices.add(dev);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devices;
    }
}
