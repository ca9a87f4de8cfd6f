/*
 * Turns a device-profile REST response into a list of DeviceProfile objects for a
 * ProfileListCallback. onSuccess reads the "devices" array, builds one DeviceProfile per array
 * element from eight string fields, and hands the whole list to the listener field inherited from
 * ResponseHandler. A null result or a missing array goes to handleEvent with code 10501 instead,
 * and no list is delivered.
 */
package com.ixroto.kandy.profile.response;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.profile.ProfileKey;
import com.ixroto.kandy.api.services.profile.ProfileListCallback;
import com.ixroto.kandy.device.profile.DeviceProfile;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the response from the Kandy Rest call and delivers a list of {@link ProfileKey}
 * to the registered listener.
 */
public final class DeviceProfileResponseHandler extends ResponseHandler {

    private static final String TAG = "KandyDeviceProfileResponseHandler";

    /**
     * onSuccess later casts the inherited listener field to ProfileListCallback when it delivers
     * the list.
     */
    public  DeviceProfileResponseHandler(ProfileListCallback listener) {
        super(listener);
    }

    /**
     * Parse the response from the Kandy Rest call and delivers a list of {@link ProfileKey}
     * to the registered listener.
     *
     * @param result JSON object obtained from the Kandy Rest call to have the device profiles
     */
    @Override
    public final void onSuccess(JSONObject result) {

        // A null response ends here with code 10501 and the callback receives no list.
        if (result == null) {
            handleEvent(10501, " empty response");
            return;
        }

        JSONArray responseDevices = null;
        JSONObject responseDevice;

        String err = "";

        // A missing or non-array "devices" key is only logged here; responseDevices stays null, so
        // the check below reports it with the same 10501 code as a null response.
        try {
            responseDevices = result.getJSONArray("devices");
        } catch (JSONException e) {
            err = e.getLocalizedMessage();
            KandyLog.logWarn(TAG, "parseResponse: " + err);
        }

        if (responseDevices == null) {
            handleEvent(10501, " empty response");
            return;
        }

        // The capacity is the array length, but the list can end up shorter because elements that
        // are not JSON objects are skipped.
        ArrayList<ProfileKey> profileParams = new ArrayList<>(responseDevices.length());
        for (int i = 0; i < responseDevices.length(); i++) {
            responseDevice = null;
            try {
                responseDevice = responseDevices.getJSONObject(i);
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            // Skipping keeps one bad element from dropping the rest; for example, an array of
            // three where one element is a plain string yields two profiles.
            if (responseDevice == null) {
                KandyLog.logWarn(TAG, "parseResponse: deviceJSONObj is null");
                continue;
            }

            // Each field is read in its own try so one missing key leaves only that field null and
            // the profile is still built; for example, a device without "nativeId" still appears,
            // with a null native id.
            String deviceId = null;
            try {
                deviceId = responseDevice.getString("id");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String deviceName = null;
            try {
                deviceName = responseDevice.getString("displayName");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String nativeId = null;
            try {
                nativeId = responseDevice.getString("nativeId");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String devicePlatform = null;
            try {
                devicePlatform = responseDevice.getString("family");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String name = null;
            try {
                name = responseDevice.getString("name");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String osVersion = null;
            try {
                osVersion = responseDevice.getString("osVersion");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String clientVersion = null;
            try {
                clientVersion = responseDevice.getString("clientVersion");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            String deviceTimestamp = null;
            try {
                deviceTimestamp = responseDevice.getString("registrationTimestamp");
            } catch (JSONException e) {
                err = e.getLocalizedMessage();
                KandyLog.logWarn(TAG, "parseResponse: " + err);
            }

            DeviceProfile deviceProfile = new DeviceProfile();
            deviceProfile.setDeviceId(deviceId);
            deviceProfile.setDeviceName(deviceName);
            deviceProfile.setNativeId(nativeId);
            deviceProfile.setPlatform(devicePlatform);
            deviceProfile.setName(name);
            deviceProfile.setOsVersion(osVersion);
            deviceProfile.setClientVersion(clientVersion);
            deviceProfile.setTimestamp(deviceTimestamp);

            // Every element that is a JSON object adds exactly one profile, whatever fields it
            // lacked, and the list is delivered even when it is empty.
            profileParams.add(deviceProfile);
        }

        ((ProfileListCallback) listener).onProfilesReceived(profileParams);
    }
}
