package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsatix.ChatManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.comm.messaging.CommHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 26/33: 1:1 messages and receipts, between the app and another phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void textMessageReachesTheOtherPhone() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone();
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

    /** Job 33: the app marks a received message read; the sender gets the read receipt. */
    @Test
    public void readReceiptReachesTheSender() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone();
        String uuid = fromOther(other, "read me");
        ArrayList<UUID> ids = new ArrayList<>();
        ids.add(UUID.fromString(uuid));
        AtomicReference<Object> done = new AtomicReference<>();
        CommHandler.markMessagesAsRead(ids, new com.ixroto.kandy.api.services.events.v() {
            public void a() {
                done.set(true);
            }

            public void a(int code, String err) {
                done.set(SdkSteps.failed(code, err));
            }
        });
        SdkSteps.await("mark read", done);
        JSONArray inbox = SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + other.getString("user_access_token"), null).getJSONArray("messages");
        assertEquals("chatRead", inbox.getJSONObject(0).getString("messageType"));
    }

    /** The other phone sends the signed-in user a text through the REST API; returns its UUID. */
    private static String fromOther(JSONObject other, String text) throws Exception {
        String uuid = UUID.randomUUID().toString();
        JSONObject m = new JSONObject().put("UUID", uuid).put("messageType", "chat").put("destination", SdkSteps.me())
                .put("contentType", "text").put("message", new JSONObject().put("mimeType", "text/plain").put("text", text));
        SdkSteps.rest("POST", "/v1.3/devices/messages?key=" + other.getString("user_access_token"), new JSONObject().put("message", m).toString());
        return uuid;
    }
}
