package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortanor.AppHost;
import com.tortanor.ui.BaseHeaderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 73 and 74 for one registered user (registration is slow): the network the app reports to
 * the backend, and the rooted-device check at start (job 72, the favorites widget, is in
 * FavoritesAndBlockJobsTest, where the favorite is starred).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void connectivityAndRootedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks
        AppHost opened = AppHost.registerNewUser("US", SettingsSteps.newPhone());

        // 73: the phone moves to a mobile network: the app tells the backend which network it is on
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                13, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(networks).setActiveNetworkInfo(mobile);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(networks).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        opened.waitUntil(() -> "MOBILE".equals(state(me()).optString("connectionType")), 10000, "the connection type");

        // 74: a rooted device runs the app unless the server's configuration says to exit
        ShadowBuild.setTags("release-keys,test-keys");
        opened.leave();
        AppHost stays = AppHost.launch(1500);
        assertFalse(stays.top().isFinishing());
        AppHost.serverConfig("featureEnable_exit_on_rooted_device", true);
        stays.leave();
        AppHost exits = AppHost.launch(1500);
        assertTrue(exits.top().isFinishing());
        assertTrue(BaseHeaderActivity.shouldExitApplication);
        BaseHeaderActivity.shouldExitApplication = false;
    }

    private static JSONObject state(String user) {
        try {
            return AppHost.backend().state(user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
