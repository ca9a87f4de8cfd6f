/*
 * Builds the request body for a device-profile update. The constructor supplies the display name,
 * and the setters add an optional device name and family. Each non-null field is written under a
 * nested device_params object, and null fields are left out entirely, so the output only carries
 * what was set.
 */
package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceProfileParams extends RequestParams {
    private String deviceDisplayName;
    private String deviceFamily;
    private String deviceName;

    public DeviceProfileParams(final String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public void setDeviceFamily(final String deviceFamily) {
        this.deviceFamily = deviceFamily;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Example: new DeviceProfileParams("Phone") with no setters gives
     * {"device_params":{"device_display_name":"Phone"}}, and a null display name with no setters
     * gives {"device_params":{}}.
     */
    public JSONObject toJson() {
        final JSONObject request = new JSONObject();
        final JSONObject deviceParams = new JSONObject();
        if (deviceDisplayName != null) {
            // Each key is put in its own try block, so a failure on one key is logged and the
            // remaining keys are still written.
            try {
                deviceParams.put("device_display_name", deviceDisplayName);
            } catch (final JSONException ex) {
                KandyLog.logError("KandyDeviceProfileParams", "toJSON:  " + ex.getLocalizedMessage(), ex);
            }
        }
        if (deviceName != null) {
            try {
                deviceParams.put("device_name", deviceName);
            } catch (final JSONException ex) {
                KandyLog.logError("KandyDeviceProfileParams", "toJSON:  " + ex.getLocalizedMessage(), ex);
            }
        }
        if (deviceFamily != null) {
            try {
                deviceParams.put("device_family", deviceFamily);
            } catch (final JSONException ex) {
                KandyLog.logError("KandyDeviceProfileParams", "toJSON:  " + ex.getLocalizedMessage(), ex);
            }
        }
        // The outer object is built even when every inner put failed, so callers always receive a
        // non-null JSONObject.
        try {
            request.put("device_params", deviceParams);
        } catch (final JSONException ex) {
            KandyLog.logError("KandyDeviceProfileParams", "toJSON:  " + ex.getLocalizedMessage(), ex);
        }
        return request;
    }
}
