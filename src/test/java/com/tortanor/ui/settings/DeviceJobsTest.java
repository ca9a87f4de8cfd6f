package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * For one registered user (registration is slow): the network the app reports to
 * the backend and its connectivity panel, and the rooted-device check at start (the
 * favorites widget is in FavoritesAndBlockJobsTest, where the favorite is starred).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void connectivityAndRootedDevice() throws Exception {
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks
        AppHost opened = AppHost.registerNewUser("US", SettingsSteps.newPhone());

        // 73: the phone moves to a mobile network: the app tells the backend which network it is on
        opened.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        opened.waitUntil(() -> "MOBILE".equals(state(me()).optString("connectionType")), 10000, "the connection type");
        // 73: the home screen's bar has its connectivity panel: off the network the app is
        // disconnected and, its connection test having passed on the last network, says it is
        // connecting; back on Wi-Fi, connected
        AppHost home = opened;
        home.network(-1, 0);
        home.waitUntil(() -> panelSays(home, R.string.connectivity_indicator_try_to_connect), 10000, "Connecting...");
        // Connected shows for 2 s only: seen as the panel comes to say it, between two looks too
        boolean[] connected = {false};
        ((TextView) home.top().findViewById(R.id.ToolBarConnectivityText)).addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable text) {
                connected[0] |= panelSays(home, R.string.connectivity_indicator_connected);
            }
        });
        home.network(ConnectivityManager.TYPE_WIFI, 0);
        home.waitUntil(() -> connected[0] || panelSays(home, R.string.connectivity_indicator_connected), 5000, "Connected");
        assertEquals(KandyApplication.ApplicationState.SESSION_CREATED, KandyApplication.getInstance().getApplicationState());
        // 73: a move to another network with the session back at once says nothing past the delay
        // before showing it; the next loss says it is connecting
        home.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        home.waitUntil(() -> AppHost.backend().online(me()), 5000, "the session back");
        home.settle(4000);
        assertFalse("Connecting... with the session back", panelSays(home, R.string.connectivity_indicator_try_to_connect));
        home.network(-1, 0);
        home.waitUntil(() -> panelSays(home, R.string.connectivity_indicator_try_to_connect), 10000, "Connecting... again");
        home.network(ConnectivityManager.TYPE_WIFI, 0);
        home.waitUntil(() -> AppHost.backend().online(me()), 10000, "the session back on Wi-Fi");

        // 74: a rooted device runs the app unless the server's configuration says to exit
        AppHost.rootPhone();
        home.leave();
        AppHost stays = AppHost.launch(1500);
        assertFalse(stays.top().isFinishing());
        AppHost.serverConfig("featureEnable_exit_on_rooted_device", true);
        stays.leave();
        AppHost exits = AppHost.launch(1500);
        assertTrue(exits.top().isFinishing());
        // the exit ends the connection, and it stays ended until the user starts the app again
        exits.waitUntil(() -> !AppHost.backend().online(me()), 5000, "the connection to end");
        exits.settle(8000);
        assertFalse("the user is online after the exit", AppHost.backend().online(me()));
        assertEquals(KandyApplication.ApplicationState.NOT_STARTED, KandyApplication.getInstance().getApplicationState());
        // a second start from the launcher exits again, with nothing left connected and no crash
        boolean[] crashed = {false};
        KandyApplication.getInstance().getObservable().addObserver((crashes, nothing) -> crashed[0] = true);
        AppHost again = AppHost.launch(1500);
        assertTrue(again.top().isFinishing());
        again.settle(8000);
        assertFalse("the user is online after the second exit", AppHost.backend().online(me()));
        assertEquals(KandyApplication.ApplicationState.NOT_STARTED, KandyApplication.getInstance().getApplicationState());
        assertFalse("the app crashed on the second start", crashed[0]);
    }

    /** The home screen's connectivity panel is shown with that text. */
    private static boolean panelSays(AppHost host, int text) {
        android.view.View panel = host.top().findViewById(R.id.ToolBarConnectivityPanel);
        TextView says = host.top().findViewById(R.id.ToolBarConnectivityText);
        return panel != null && panel.isShown() && panel.getHeight() > 0 && host.top().getString(text).contentEquals(says.getText());
    }

    private static JSONObject state(String user) {
        try {
            return AppHost.backend().state(user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
