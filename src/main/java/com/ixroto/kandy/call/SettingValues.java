package com.ixroto.kandy.call;

import com.ixroto.kandy.providers.ProviderType;

/**
 * The two registry choices SdkConfig gives each group of handlers.
 */
public final class SettingValues {

    /** Straight to the Kandy REST services. */
    public static final int DEFAULT_SETTING = ProviderType.GENERIC;
    /** Through the routing services, which split the work between Kandy and the gateway. */
    public static final int ALTERNATE_SETTING = ProviderType.CHAT_SERVICE;

    private SettingValues() {
    }
}
