package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import static org.robolectric.Shadows.shadowOf;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.KandyApplication.ApplicationState;
import com.tortanor.AppHost;
import com.tortanor.BootLauncher;
import com.tortanor.CallService;
import com.tortanor.GCMIntentService;
import com.tortanor.OnUpgradeReceiver;
import com.tortanor.ui.BaseKandyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 68, 69 and 70 for one registered user: the push token reaches the backend; the phone's
 * boot starts the connection service; after the app exits, its upgrade starts the connection
 * service, which logs the user in; and the app opened again in the same process reaches its home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndStartJobsTest {

    @Test
    public void pushTokenIsRegisteredAndBootUpgradeAndRestartLogIn() throws Exception {
        AppHost host = CallSteps.start("2025550601");
        Application app = RuntimeEnvironment.getApplication();

        // 68: the push service hands the app a new token, and the app registers it at the backend
        Robolectric.buildService(GCMIntentService.class).create().get().onNewToken("fcm-token-0601");
        host.waitUntil(() -> String.valueOf(CallSteps.backendState().opt("push")).contains("fcm-token-0601"), 10000, "the push token");

        // 70, boot: the phone starts up with the user signed in, and the app starts its connection service
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootLauncher.class));
        host.settle(800);
        assertEquals(CallService.class.getName(), host.startedServices.get(host.startedServices.size() - 1).getComponent().getClassName());

        // 70, upgrade: the app has exited; its new version is installed, and the connection
        // service it starts (69) logs the user in
        exitForUpgrade();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()))
                .setClass(app, OnUpgradeReceiver.class));
        host.settle(800);
        host.waitUntil(() -> state() == ApplicationState.SESSION_CREATED, 15000, "the login after the upgrade");
        assertTrue("online after the upgrade", AppHost.backend().online(CallSteps.me()));

        // 70: opened from the launcher again in the same process, the app shows its home screen, logged in
        AppHost again = AppHost.launch(1000);
        again.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
        again.waitUntil(() -> state() == ApplicationState.SESSION_CREATED, 15000, "the login after the restart");
    }

    /** The server asks for a newer version; the user takes the upgrade, and the app exits. */
    private static void exitForUpgrade() {
        AppHost.backend().minAppVersion = "999.0";
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        try {
            AppHost shown = AppHost.launch(1000);
            String title = shown.top().getString(R.string.forced_upgrade_title);
            shown.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000, "the forced-upgrade dialog");
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shown.settle(1500);
            assertEquals(ApplicationState.NOT_STARTED, state());
        } finally {
            AppHost.backend().minAppVersion = "0";
        }
    }

    private static ApplicationState state() {
        return KandyApplication.getInstance().getApplicationState();
    }
}
