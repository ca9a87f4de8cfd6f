package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import static org.robolectric.Shadows.shadowOf;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.KandyApplication.ApplicationState;
import com.tortanor.AppHost;
import com.tortanor.CallService;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.TimeLineActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

/**
 * For one registered user: the push token given at install reaches the
 * backend; the phone's boot after it ended the app's process starts the connection service, which
 * logs the user in anew, and a call answered then talks as one answered before the process ended did;
 * after the app exits, a text to the user
 * sent while the phone is off the network comes to it by push once it is back, and a tap on its
 * notification at once opens the chat through the splash; after
 * another exit, a video call comes by push and rings as a notification, declined from it; the app's
 * upgrade starts the connection service, which logs the user in; and the app opened again in the same process reaches
 * its home screen, where a newer version the server asks for is forced (14).
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndStartJobsTest {

    @Test
    public void pushTokenIsRegisteredAndBootPushUpgradeAndRestartLogIn() throws Exception {
        Phone bob = Phone.register("2025550602");
        try {
            AppHost host = CallSteps.start("2025550601");

            // 68: the token the phone's push service gave the app at install (before any session)
            // reaches the backend once the user has registered
            host.waitUntil(() -> String.valueOf(CallSteps.backendState().opt("push")).contains(AppHost.pushToken()), 10000, "the push token");

            // 68: Bob calls and the user answers on the call screen, then ends the call
            bob.call(CallSteps.me());
            host.waitFor(AudioCallScreenActivity.class, 10000);
            CallSteps.tap(host, R.id.call_screen_incoming_call_answer_btn);
            bob.await("respondCallUpdate");
            CallSteps.tap(host, R.id.active_call_end_call_btn);
            bob.await("callEnd");
            host.settle(1000);

            // 69, 70, boot: the user leaves the app and the phone ends its process, whose connection
            // goes with it; the phone starts up with the user signed in, and the app starts its
            // connection service, which logs the user in anew
            host.leave();
            AppHost.endProcess();
            host.waitUntil(() -> !AppHost.backend().online(CallSteps.me()), 5000, "the connection to go with the process");
            // 68: Bob's text is pushed to the ended process: the app, started by the push alone,
            // stores and notifies it before any login
            pushText(bob, "still up?");
            host.waitUntil(() -> notification("still up?") != null, 15000, "the text pushed to the ended process notified");
            assertEquals(ApplicationState.NOT_STARTED, state());
            AppHost.bootCompleted();
            host.settle(800);
            assertEquals(CallService.class.getName(), host.startedServices.get(host.startedServices.size() - 1).getComponent().getClassName());
            host.waitUntil(() -> state() == ApplicationState.SESSION_CREATED && AppHost.backend().online(CallSteps.me()), 15000, "the login after the boot");
            // 68: a call in the new process connects as the ended process's did: Bob's call, answered
            // from its notification, is talking
            JSONObject call = bob.call(CallSteps.me());
            host.waitUntil(() -> CallSteps.callNotification() != null, 10000, "the call's notification");
            host.tapNotificationAction(CallSteps.callNotification(), "Answer");
            assertEquals(call.getString("sessionData"), bob.await("respondCallUpdate").getJSONObject("sessionParams").getString("sessionData"));
            host.waitUntil(() -> KandyApplication.getInstance().getCallManager().getActiveCall() != null
                    && KandyApplication.getInstance().getCallManager().getActiveCall().c() == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING, 10000, "talking");
            host.waitFor(AudioCallScreenActivity.class, 5000);
            CallSteps.tap(host, R.id.active_call_end_call_btn);
            bob.await("callEnd");
            host.settle(1000);

            // 68: the app has exited; Bob's text is pushed to the phone, whose push service starts
            // the app's messaging service with it once the phone is back on a network: the app
            // notifies it, and a tap on the notification at once, the app not ready, opens the chat
            // through the splash
            AppHost exited = exitForUpgrade();
            exited.waitUntil(() -> !AppHost.backend().online(CallSteps.me()), 5000, "the app's connection to close after the exit");
            exited.network(-1, 0);
            pushText(bob, "are you there?");
            exited.settle(2000);
            assertTrue("a push reached the phone off the network", notification("are you there?") == null);
            exited.network(android.net.ConnectivityManager.TYPE_WIFI, 0);
            exited.waitUntil(() -> notification("are you there?") != null, 15000, "the pushed text notified");
            int shown = exited.activities.size();
            exited.tapNotification(notification("are you there?"));
            TimeLineActivity chat = exited.waitFor(TimeLineActivity.class, 15000);
            exited.waitUntil(() -> CallSteps.find(chat.getWindow().getDecorView(), "are you there?") != null, 10000, "the text in the chat");
            assertFalse("the home screen on the way", exited.activities.subList(shown, exited.activities.size()).stream()
                    .anyMatch(BaseKandyActivity.getHomeScreenActivity()::isInstance));

            // 41: the app has exited again; Bob's video call is pushed: the app fetches the call's
            // description, too large for its push, and with no screen of the app in front the call
            // rings as a notification, whose Decline declines it (the notification goes)
            exited = exitForUpgrade();
            bob.call(CallSteps.me(), Phone.VIDEO_SDP);
            exited.waitUntil(() -> CallSteps.callNotification() != null, 20000, "the pushed call's notification");
            exited.tapNotificationAction(CallSteps.callNotification(), "Decline");
            assertEquals("603", bob.await("callEnd").getJSONObject("sessionParams").getString("statusCode"));
            exited.waitUntil(() -> CallSteps.callNotification() == null, 5000, "the call's notification to go");

            // 70, upgrade: its new version is installed, and the connection service it starts (69)
            // logs the user in
            AppHost.packageReplaced();
            host.settle(800);
            host.waitUntil(() -> state() == ApplicationState.SESSION_CREATED, 15000, "the login after the upgrade");
            assertTrue("online after the upgrade", AppHost.backend().online(CallSteps.me()));

            // 70: opened from the launcher again in the same process, the app shows its home screen, logged in;
            // 14: the server now asks for a newer version, and the app started by the push shows the forced upgrade
            AppHost.backend().minAppVersion = "999.0";
            try {
                AppHost again = AppHost.launch(1000);
                again.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
                again.waitUntil(() -> state() == ApplicationState.SESSION_CREATED, 15000, "the login after the restart");
                again.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && again.top().getString(R.string.forced_upgrade_title)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000, "the forced-upgrade dialog");
            } finally {
                AppHost.backend().minAppVersion = "0";
            }
        } finally {
            bob.closeBlocking();
        }
    }

    /** Bob sends the user a text, which the backend pushes to the phone. */
    private static void pushText(Phone bob, String words) throws Exception {
        JSONObject text = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "chat").put("destination", CallSteps.me())
                .put("contentType", "text").put("message", new JSONObject().put("mimeType", "text/plain").put("text", words));
        Phone.rest("POST", "/v1.3/devices/messages?key=" + bob.key, new JSONObject().put("message", text).toString());
    }

    /** The notification the phone shows with that text, or null. */
    private static android.app.Notification notification(String text) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> String.valueOf(n.extras.get(android.app.Notification.EXTRA_TEXT)).contains(text)).findFirst().orElse(null);
    }

    /** The server asks for a newer version; the user takes the upgrade, and the app exits. */
    private static AppHost exitForUpgrade() {
        AppHost.backend().minAppVersion = "999.0";
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        try {
            AppHost shown = AppHost.launch(1000);
            String title = shown.top().getString(R.string.forced_upgrade_title);
            shown.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000, "the forced-upgrade dialog");
            com.tortanor.ui.register.OnboardingSteps.tap(shown, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            shown.settle(1500);
            assertEquals(ApplicationState.NOT_STARTED, state());
            return shown;
        } finally {
            AppHost.backend().minAppVersion = "0";
        }
    }

    private static ApplicationState state() {
        return KandyApplication.getInstance().getApplicationState();
    }
}
