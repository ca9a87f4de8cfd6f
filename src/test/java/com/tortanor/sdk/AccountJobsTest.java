package com.tortanor.sdk;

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
import com.tortanor.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 51/63/64: the account's name, presence and billing (49 and 68 are screen-driven in com.tortanor.call). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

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

    /** Job 51: the name set as the user menu sets it is on the server, and the profile fetch stores it. */
    @Test
    public void profileNameIsSetAndFetched() throws Exception {
        SdkSteps.signUpAndLogin();
        AtomicReference<Object> set = new AtomicReference<>();
        b_2.e().h().b("Ann", new com.ixroto.kandy.api.services.events.v() {
            public void a() {
                set.set(true);
            }

            public void a(int code, String err) {
                set.set(SdkSteps.failed(code, err));
            }
        });
        SdkSteps.await("name set", set);
        assertEquals("Ann", state().getString("firstName"));
        ProfileManager.getInstance().fetchProfileImage(ProfileManager.getProfilePhotoUri((String) null), new ProfileManager.ProfileCallback() {
            public void onFailure(int code, String err) {
            }
        });
        SdkSteps.await("stored name", () -> ProfileManager.getProfileName());
        assertEquals("Ann", ProfileManager.getProfileName());
    }

    private static JSONObject state() {
        try {
            return AppHost.backend().state(SdkSteps.me());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
