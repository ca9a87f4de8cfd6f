/*
 * Hands out the ConfigurationManager for one of two sync states, reusing the one held in
 * ManagerCache and creating one on a miss. Any other state value yields null, and neither cache
 * group is touched.
 */
package com.talsatix.framework;

import android.support.annotation.Nullable;

import com.talsatix.config.ConfigReader;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.config.ConfigurationManager;
import com.talsatix.config.EnvironmentConfigurationParser;
import com.talsatix.config.MainConfigParser;

/**
 * @hide
 */
public final class ConfigStore {

    @Nullable
    public static ConfigurationManager<? extends ConfigReader> getManager(final int config) {
        ConfigurationManager<? extends ConfigReader> manager = null;
        if (config == ConfigSyncState.FIRST_STATE) {
            final String group = "configuration_manager";
            final String id = MainConfigParser.class.getName();

            // The lookup uses the parser class name, but storing uses getName(), so a hit needs
            // both to match.
            manager = (ConfigurationManager<MainConfigParser>) ManagerCache.getCached(
                    group,
                    id);
            // A miss builds a fresh manager for the parser class; that manager must be a
            // NamedItem, since it is stored in ManagerCache below.
            if (manager == null) {
                manager = new ConfigurationManager<MainConfigParser>(MainConfigParser.class);
            }

            // Runs on hits too, storing the manager again under its own name and replacing any
            // entry with that name in the group.
            ManagerCache.putCached(group, manager);
        }
        else if (config == ConfigSyncState.SECOND_STATE) {
            final String group = "enviroment_manager";
            final String id = EnvironmentConfigurationParser.class.getName();

            // The same lookup, miss and store steps, kept under a separate group so the two
            // managers never share a map.
            manager = (ConfigurationManager<EnvironmentConfigurationParser>) ManagerCache.getCached(
                    group,
                    id);
            if (manager == null) {
                manager = new ConfigurationManager<EnvironmentConfigurationParser>(EnvironmentConfigurationParser.class);
            }

            ManagerCache.putCached(group, manager);
        }

        return manager;
    }

}
