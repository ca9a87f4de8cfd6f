package com.tortanor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ixroto.kandy.api.b_2;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.comm.subscription.BillingCreditsManager;
import com.talsatix.contacts.ContactsActionsHelper;
import com.ixroto.kandy.api.services.push.PushProvider;
import com.tortanor.AppHost;
import com.tortanor.GCMIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 49/63/64/68: the account's greeting, presence, billing and push token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Job 68: the push token goes to the backend as the app's push service sends it. */
    @Test
    public void pushTokenIsRegistered() throws Exception {
        SdkSteps.signUpAndLogin();
        GCMIntentService.sendPushRegistrationId("fcm-token-1", PushProvider.FCM);
        JSONObject push = SdkSteps.await("push credentials", () -> state().optJSONObject("push"));
        assertTrue(push.toString(), push.toString().contains("fcm-token-1"));
    }

    /** Job 64: an unpaid account loads with no credit, and the app stores that balance. */
    @Test
    public void unpaidAccountHasNoCredit() throws Exception {
        SdkSteps.signUpAndLogin();
        KandyApplication.getInstance().getStartPreferences().edit().putFloat("billing_current_credit_balance", -1f).commit();
        AtomicReference<Object> loaded = new AtomicReference<>();
        KandyApplication.getInstance().getMultiDidManager().fetchCredits(new BillingCreditsManager.CreditCallback() {
            public void onCreditsLoaded() {
                loaded.set(true);
            }

            public void onCreditsFailed(int code) {
                loaded.set(SdkSteps.failed(code, "credits"));
            }
        });
        SdkSteps.await("credits", loaded);
        assertEquals(0f, KandyApplication.getInstance().getStartPreferences().getFloat("billing_current_credit_balance", -1f), 0f);
    }

    /** Job 63: the other user's last-seen date comes back for the contact screen. */
    @Test
    public void lastSeenOfAnotherUser() throws Exception {
        SdkSteps.signUpAndLogin();
        JSONObject other = SdkSteps.otherPhone();
        SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + other.getString("user_access_token"), null);
        AtomicReference<Object> dates = new AtomicReference<>();
        ContactsActionsHelper.sendGetLastSeen(new UserId(other.getString("full_user_id"), TServiceId.EOFServiceId), new com.ixroto.kandy.api.services.i.c() {
            public void a(int code, String err) {
                dates.set(SdkSteps.failed(code, err));
            }

            public void a(ArrayList<com.ixroto.kandy.api.services.i.a_2> list) {
                dates.set(list);
            }
        });
        ArrayList<?> list = (ArrayList<?>) SdkSteps.await("last seen", dates);
        assertNotNull(((com.ixroto.kandy.api.services.i.a_2) list.get(0)).b());
    }

    /** Job 49: the recorded greeting is uploaded as the voicemail screen does, and downloads back. */
    @Test
    public void voicemailGreetingUploadsAndDownloads() throws Exception {
        SdkSteps.signUpAndLogin();
        File file = new File(ProfileManager.getVoiceMailUri().getPath());
        file.getParentFile().mkdirs();
        byte[] audio = "#!AMR\n greeting".getBytes("UTF-8");
        Files.write(file.toPath(), audio);
        AtomicReference<Object> uploaded = new AtomicReference<>();
        b_2.e().h().a(com.ixroto.kandy.api.services.chats.s.a("", ProfileManager.getVoiceMailUri()), new com.ixroto.kandy.api.services.events.MessageCallback() {
            public void onResult() {
                uploaded.set(true);
            }

            public void onMessage(com.ixroto.kandy.api.services.chats.MessageStatusInfo info) {
            }

            public void handleEvent(int code, String err) {
                uploaded.set(SdkSteps.failed(code, err));
            }
        });
        SdkSteps.await("greeting upload", uploaded);
        assertNotNull(state().opt("greeting"));
        file.delete();
        AtomicReference<Object> downloaded = new AtomicReference<>();
        ProfileManager.getInstance().getVoiceMailGreeting(new com.ixroto.kandy.api.services.events.v() {
            public void a() {
                downloaded.set(true);
            }

            public void a(int code, String err) {
                downloaded.set(SdkSteps.failed(code, err));
            }
        });
        SdkSteps.await("greeting download", downloaded);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    private static JSONObject state() {
        try {
            return AppHost.backend().state(SdkSteps.me());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
