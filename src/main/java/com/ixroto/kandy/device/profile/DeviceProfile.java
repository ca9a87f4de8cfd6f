/*
 * Holds a device's profile values, filled through setters and partly exposed through the
 * ProfileKey getters. Ordering comes from compareTimestamp, which parses both timestamps with the
 * pattern yyyy-MM-dd'T'HH:mm:ss and compares the other key's time with this one. This reversed
 * comparison makes an ascending sort put newer profiles first. If either string fails to parse,
 * the ParseException is logged and the pair compares as equal.
 */
package com.ixroto.kandy.device.profile;

import android.util.Log;

import com.ixroto.kandy.api.services.profile.ProfileKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DeviceProfile implements ProfileKey {
    private String deviceId;
    private String deviceName;
    private String nativeId;
    private String platform;
    private String name;
    private String osVersion;
    private String clientVersion;
    private String timestamp;

    // Newer timestamps sort first
    private int compareTimestamp(ProfileKey other) {
        // Stays 0 when parsing fails, so unparsable timestamps tie with everything.
        int result = 0;
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. The pattern has no zone, so both strings are read in the default zone and
        // are comparable with each other.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            Date selfTime = formatter.parse(timestamp);
            // The other key's time is read through getTimestamp, which returns the timestamp
            // string here.
            Date otherTime = formatter.parse(other.getTimestamp());
            // Reversed on purpose: if the other profile is later, the result is positive, so this
            // profile sorts after it.
            result = otherTime.compareTo(selfTime);

        } catch (ParseException e) {
            Log.e("KandyDeviceProfile", ":compareTo: ParseException error " + e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public final String getDeviceName() {
        return deviceName;
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int compareTo(ProfileKey another) {
        return compareTimestamp(another);
    }

    @Override
    public final String getOsVersion() {
        return osVersion;
    }

    @Override
    public final String getTimestamp() {
        return timestamp;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public final void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
