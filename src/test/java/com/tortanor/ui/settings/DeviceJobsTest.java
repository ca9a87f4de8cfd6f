package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FavoritesTableTest;
import com.talsatix.util.PermissionUtils;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.favoriteswidget.WidgetService;

import org.json.JSONObject;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 72, 73 and 74 for one registered user (registration is slow): the home screen's favorites
 * widget, the network the app reports to the backend, and the rooted-device check at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void widgetConnectivityAndRootedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.getRequiredPermissions()); // the user allowed what the app asks
        AppHost host = AppHost.registerNewUser("US", SettingsSteps.newPhone());
        JSONObject otherPhone = SdkSteps.otherPhone();
        String other = otherPhone.getString("full_user_id");

        // 72: a favorite contact (synced, job 20) is a row of the home screen's widget, by name;
        // tapping it opens the app on that contact's chat
        HashMap<UserId, ContentValues> favorite = FavoritesTableTest.favorites(other);
        favorite.values().iterator().next().put("ContactDetailAction", GsmContact.CallType.FRING_CHAT.toInt()); // its action: a chat
        ((FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table")).updateFavorites(favorite, true);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class));
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        RemoteViews row = rows.getViewAt(0);
        View cell = row.apply(app, new FrameLayout(app));
        String name = ((TextView) cell.findViewById(android.R.id.text1)).getText().toString();
        assertTrue(name, name.contains(otherPhone.getString("user_id")));
        Intent fillIn = fillInIntent(row);
        Intent tap = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("launched_from_widget", true);
        tap.fillIn(fillIn, 0);
        host.leave();
        AppHost opened = AppHost.launch(tap, 1500);
        opened.waitFor(TimeLineActivity.class, 5000);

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

    /** The intent the row adds to the widget's tap when the launcher's list cell is tapped. */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        java.lang.reflect.Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (java.util.List<?>) actions.get(row)) {
            for (java.lang.reflect.Field f : action.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object response = f.get(action);
                if (response instanceof RemoteViews.RemoteResponse) {
                    java.lang.reflect.Field fill = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
                    fill.setAccessible(true);
                    return (Intent) fill.get(response);
                }
            }
        }
        throw new AssertionError("the row carries no tap");
    }

    private static JSONObject state(String user) {
        try {
            return AppHost.backend().state(user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
