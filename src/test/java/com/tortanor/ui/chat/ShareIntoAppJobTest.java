package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** For one registered user: other apps share a text and a picture into the app, which sends each to a contact who uses the app. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppJobTest {

    @Test
    public void sharedTextAndPictureGoToTheChosenAppUser() throws Exception {
        // a thread of the app that crashes kills the app on a phone (the app's crash handler hands on to the phone's)
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        AppHost.pointAtBackend();
        Peer bob = Peer.signUp("2025550602");
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0602");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550601");

        // Another app shares a text: the new-message screen opens with it
        TimeLineActivity chat = share(host, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        host.waitUntil(() -> "look at this".equals(((EditText) chat.findViewById(R.id.etChatSend)).getText().toString()), 5000, "the shared text in the input");

        // The user picks Bob, an app user, as the recipient and taps Send
        pickAndSend(host, "Bob Lee");

        // Bob's phone gets the text, and the chat with him shows it
        ChatSteps.waitFor(host, "the shared text at bob", () -> bob.receivedText("look at this"));
        ChatSteps.waitForText(host, "look at this");
        OnboardingSteps.assertShown(host.top().findViewById(R.id.title_alt)); // the bar's title
        assertEquals("Bob Lee", ((android.widget.TextView) host.top().findViewById(R.id.title_alt)).getText().toString());

        // A picture shared the same way goes with its file
        java.io.File picture = ChatMediaJobsTest.picture("beach.png");
        share(host, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(picture)));
        pickAndSend(host, "Bob Lee");
        assertEquals("beach.png", ChatSteps.waitFor(host, "the picture at bob", () -> bob.receivedContent("image"))
                .getJSONObject("message").getString("content_name"));
        assertEquals("the app crashed", "[]", crashes.toString());
    }

    /** Another app shares: Android picks the app's share target from its manifest and starts it. */
    private static TimeLineActivity share(AppHost host, Intent share) {
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(TimeLineActivity.class.getName(), target.name);
        RuntimeEnvironment.getApplication().startActivity(share.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1000);
        return host.waitFor(TimeLineActivity.class, 5000);
    }

    /** On the new-message screen, the user picks the contact as the recipient and taps Send. */
    private static void pickAndSend(AppHost host, String name) {
        com.tortanor.call.CallSteps.tap(host, R.id.new_chat_add_contact_btn);
        SelectContactActivity picker = host.waitFor(SelectContactActivity.class, 5000);
        host.waitUntil(() -> ChatSteps.find(picker.getWindow().getDecorView(), name) != null, 10000, name + " in the picker");
        ChatSteps.tap(host, name);
        TimeLineActivity compose = host.waitFor(TimeLineActivity.class, 5000);
        // the "To:" box names the picked contact
        assertNotNull(name + " in the To box", ChatSteps.find(compose.findViewById(R.id.new_text_to_field_layout), name));
        // with the recipient settled, Send shows
        host.waitUntil(() -> compose.findViewById(R.id.btnChatSend).isShown(), 5000, "Send shown");
        com.tortanor.call.CallSteps.tap(host, R.id.btnChatSend);
        host.settle(500);
    }
}
