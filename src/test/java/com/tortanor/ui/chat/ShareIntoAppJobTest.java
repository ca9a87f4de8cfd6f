package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 37 for one registered user: another app shares a text into the app, which sends it to a contact who uses the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ShareIntoAppJobTest {

    @Test
    public void sharedTextGoesToTheChosenContact() throws Exception {
        AppHost.pointAtBackend();
        Peer bob = Peer.signUp("2025550602");
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0602");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550601");

        // Another app shares a text: Android picks the app's share target from its manifest and starts it
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo;
        assertEquals(TimeLineActivity.class.getName(), target.name);
        RuntimeEnvironment.getApplication().startActivity(share.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1000);
        TimeLineActivity chat = host.waitFor(TimeLineActivity.class, 5000);
        host.waitUntil(() -> "look at this".equals(((EditText) chat.findViewById(R.id.etChatSend)).getText().toString()), 5000, "the shared text in the input");

        // The user picks Bob, an app user, as the recipient and taps Send
        chat.findViewById(R.id.new_chat_add_contact_btn).performClick();
        SelectContactActivity picker = host.waitFor(SelectContactActivity.class, 5000);
        host.waitUntil(() -> ChatSteps.find(picker.getWindow().getDecorView(), "Bob Lee") != null, 10000, "Bob in the picker");
        ChatSteps.tap(host, "Bob Lee");
        host.waitFor(TimeLineActivity.class, 5000);
        host.top().findViewById(R.id.btnChatSend).performClick();
        host.settle(800);

        // Bob's phone gets the text, and the chat with him shows it
        ChatSteps.waitFor(host, "the shared text at bob", () -> bob.receivedText("look at this"));
        ChatSteps.waitForText(host, "look at this");
    }
}
