package com.ixroto.kandy.port.device;

/**
 * What the SDK reads about the device it runs on.
 */
public interface DeviceInfoProvider
{
    String getDeviceModel();

    String getOsVersion();

    int getApiLevel();

    /** The application's package, sent as its bundle id. */
    String getPackageName();

    /** The platform name, sent as device family and client type. */
    String getPlatform();

    String getNativeDeviceId();
}
