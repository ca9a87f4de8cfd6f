package com.talsatix.util;

import static org.junit.Assert.assertTrue;

import com.talsatix.KandyApplication;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.framework.ConfigStore;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseHeaderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Job 74: on a rooted device the splash closes the app when the feature asks for it. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {

    @After
    public void clearExit() {
        BaseHeaderActivity.shouldExitApplication = false;
    }

    @Test
    public void rootedDeviceExitsTheApp() {
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic(); // a fresh install's bundled config
        ShadowBuild.setTags("release-keys,test-keys");
        KandyApplication.getInstance().getStartPreferences().edit()
                .putBoolean("featureEnable_exit_on_rooted_device", true).commit();
        AppHost host = AppHost.launch(1500);
        assertTrue(host.top().isFinishing());
        assertTrue(BaseHeaderActivity.shouldExitApplication);
    }
}
