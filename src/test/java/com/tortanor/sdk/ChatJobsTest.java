package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsatix.ChatManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 26/33/34: 1:1 messages, receipts and history, between the app and another phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void textMessageReachesTheOtherPhone() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone("bob" + System.nanoTime());
        ArrayList<ChatMessageItem> items = new ArrayList<>();
        items.add(new ChatMessageItem("hello bob", "text/plain"));
        AtomicReference<Boolean> sent = new AtomicReference<>();
        KandyApplication.getInstance().getImManager().sendMessage(TServiceId.EOFServiceId,
                new GsmContact(new UserId(other.getString("full_user_id"), TServiceId.EOFServiceId)), items, r -> sent.set(r.value));
        assertTrue(SdkSteps.await("send", sent));
        JSONArray inbox = SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + other.getString("user_access_token"), null).getJSONArray("messages");
        assertEquals(1, inbox.length());
        JSONObject m = inbox.getJSONObject(0);
        assertEquals(SdkSteps.me(), m.getJSONObject("sender").getString("full_user_id"));
        assertEquals("hello bob", m.getJSONObject("message").getString("text"));
    }
}
