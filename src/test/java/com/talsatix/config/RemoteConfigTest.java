package com.talsatix.config;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.talsatix.KandyApplication;
import com.talsatix.command.CommandManager;
import com.talsatix.framework.ConfigStore;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** Job 65: the server command pulls the remote configuration, applied only when configVersion rises. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void pullAppliesANewerVersionAndSkipsTheSameVersion() {
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic(); // a fresh install's bundled config
        Backend backend = AppHost.backend();
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        prefs.edit().putString("url_config_servers", backend.configUrl()).commit();
        backend.configVersion = prefs.getInt("configVersion", 0) + 1;
        backend.appConfig.put("nextConfigurationSyncInSeconds", 4321);
        CommandManager.getInstance().execute("updateConfig");
        assertEquals(4321, FeatureConfig.getInt("nextConfigurationSyncInSeconds"));
        assertEquals(backend.configVersion, prefs.getInt("configVersion", 0));

        backend.appConfig.put("nextConfigurationSyncInSeconds", 99);
        CommandManager.getInstance().execute("updateConfig");
        assertEquals(4321, FeatureConfig.getInt("nextConfigurationSyncInSeconds"));
    }
}
