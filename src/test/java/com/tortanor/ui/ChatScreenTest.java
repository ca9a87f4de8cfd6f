package com.tortanor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.talsatix.R;
import com.talsatix.contacts.ContactsActionsHelper;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 26 and 37 on the chat screen of a user registered through the app; another phone signed up through the backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @Test
    public void typedTextReachesTheOtherPhoneAndSharedTextLandsInTheInput() throws Exception {
        AppHost host = AppHost.registerNewUser("US", "2025550188");
        JSONObject other = SdkSteps.otherPhone();
        String buddy = other.getString("full_user_id");

        // Job 26: open the chat with the contact, type, press send.
        ContactsActionsHelper.openTimeline(new com.talsatix.UserId(buddy, com.talsatix.TServiceId.EOFServiceId), host.top(), null, null, null, null);
        TimeLineActivity chat = host.waitFor(TimeLineActivity.class, 10000);
        ((EditText) chat.findViewById(R.id.etChatSend)).setText("hello from the screen");
        chat.findViewById(R.id.btnChatSend).performClick();
        host.waitUntil(() -> inbox(other).length() > 0, 15000, "the message at the other phone");
        assertEquals("hello from the screen", inbox(other).getJSONObject(0).getJSONObject("message").getString("text"));

        // Job 37: another app shares text into the chat.
        Intent share = new Intent(chat, TimeLineActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared text").putExtra("buddyUserId", buddy);
        chat.startActivity(share);
        host.settle(500);
        EditText input = (EditText) host.top().findViewById(R.id.etChatSend);
        host.waitUntil(() -> "shared text".equals(input.getText().toString()), 10000, "the shared text in the input");
    }

    private static JSONArray inbox(JSONObject other) {
        try {
            return SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + other.getString("user_access_token"), null).getJSONArray("messages");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
