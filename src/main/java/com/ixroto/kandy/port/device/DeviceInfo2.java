package com.ixroto.kandy.port.device;

/**
 * Gives the SDK the device information of the platform it runs on.
 */
public final class DeviceInfo2
{
    private static DeviceInfo2 instance;

    private final DeviceInfoProvider deviceInfo = new DeviceInfo();

    private DeviceInfo2()
    {
    }

    public static synchronized DeviceInfo2 getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInfo2();
        }
        return instance;
    }

    public final DeviceInfoProvider getDeviceInfo()
    {
        return deviceInfo;
    }
}
