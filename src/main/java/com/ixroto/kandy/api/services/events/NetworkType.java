package com.ixroto.kandy.api.services.events;

/**
 * Network connection type
 */
public enum NetworkType
{
    /**
     * Internet connection type none
     */
    NONE(-1),
    /**
     * Internet connection type mobile
     */
    MOBILE(0),

    /**
     * Internet connection type wi-fi
     */
    WIFI(1),

    /**
     * Internet connection type all
     */
    ALL(15);

    /**
     * Integer code returned by getValue and matched by fromValue.
     */
    private int value;

    /**
     * Constructor with internal parameter
     * @param inputValue internal input parameter
     */
    private NetworkType(int inputValue)
    {
        value = inputValue;
    }

    /**
     * Builds NetworkType object based on the network type
     * @param networkTypeValue network type
     * @return NetworkType
     */
    public static NetworkType fromValue(int networkTypeValue)
    {
        // Any value other than 0, 1 or 15, including -1, maps to NONE.
        if (networkTypeValue == MOBILE.getValue())
        {
            return MOBILE;
        }

        if (networkTypeValue == WIFI.getValue())
        {
            return WIFI;
        }

        if (networkTypeValue == ALL.getValue())
        {
            return ALL;
        }

        return NONE;
    }

    /**
     * Returns internal parameter
     * @return internal parameter
     */
    public final int getValue() {
        return value;
    }
};
