package com.ixroto.kandy.base.connect;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.settings2.SpidrConfigurationHolder;

/**
 * Callback for GlobalConfigurationResponseHandler
 */
public abstract class ConfigurationResponseCallback extends EventHandler {
    /**
     * Called with the result of the global configuration request
     *
     * @param configurationData - object with configuration data
     */
    public abstract void onConfigurationReceived(SpidrConfigurationHolder configurationData);

}
