package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.DialerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * For one registered user: the dialer places a call to the national
 * number typed (an empty number places none), an app call or a Call out reaching its user; the app
 * call rings with the ringback until the callee answers, video starts from the call screen and its
 * camera switches, a call the callee rejects ends with its reason shown and reported, as does a call
 * to a number no one has, and a call out to a phone number takes tones from its keypad; with the
 * server's featureEnable_fringCallsForAll on, an app call to a +1 number typed reaches its user.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallJobsTest {
    private static final String BOB = "2025550412";
    /** A number on the phone network, dialed in full (country code 1). */
    private static final String LANDLINE = "12025550419";
    /** An app user who is not in the phone's contacts. */
    private static final String CAROL = "9715550482";
    private Phone bob, carol;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.closeBlocking();
        if (carol != null) carol.closeBlocking();
    }

    @Test
    public void dialedCallIsAnsweredGoesVideoAndARejectedCallShowsWhy() throws Exception {
        CallSteps.phoneContact("Bob Ray", BOB);
        CallSteps.phoneContact("Ali", "2545550413");
        bob = Phone.register(BOB);
        AppHost host = CallSteps.start("2025550411");

        // 48: with no number typed the call button does nothing; typed digits show in the field, and
        // the phone's contact with that number is suggested
        DialerActivity dialer = CallSteps.menu(host, R.id.dialer_navigation, DialerActivity.class);
        assertFalse("a call with no number", CallSteps.tap(host, dialer.findViewById(R.id.pad_call_btn_wrapper)));
        // digits that run past a contact's short name ("Ali" is 2, 5, 4 on the keys) still suggest her
        dial(host, "2545");
        host.waitUntil(() -> CallSteps.find(dialer.getWindow().getDecorView(), "Ali") != null, 5000, "Ali suggested");
        for (int i = 0; i < 4; i++) {
            CallSteps.tap(host, R.id.backspace);
        }
        dial(host, BOB);
        assertEquals("+1" + BOB, ((TextView) dialer.findViewById(R.id.dialer_text_field)).getText().toString().replaceAll("[^+0-9]", "")); // after the country's prefix
        host.waitUntil(() -> CallSteps.find(dialer.getWindow().getDecorView(), "Bob Ray") != null, 5000, "Bob suggested");

        // 40: the app call to the national number typed rings its user, who answers: the call is talking
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        JSONObject offer = bob.await("call");
        assertEquals(CallSteps.me(), offer.getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        // while it rings the caller hears the ringback, the app's own sound
        host.waitUntil(() -> {
            try {
                return AppHost.plays(R.raw.dialing_call_sound);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }, 5000, "the ringback to play");
        bob.answer();
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking");
        // the call placed carries no custom headers
        assertNull("custom headers", calls().getActiveCall().w());

        // 42: the video button offers video to the callee, who takes it
        CallSteps.tap(host, R.id.btnVideoMode);
        assertTrue("video offered", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("m=video"));
        host.waitUntil(() -> calls().getActiveCall().l(), 10000, "video sent");
        // the camera button switches to the other camera
        Object facing = calls().getActiveCall().x();
        CallSteps.tap(host, R.id.btnSwitchCamera);
        host.waitUntil(() -> calls().getActiveCall().x() != facing, 10000, "the other camera");
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        bob.await("callEnd");
        host.waitUntil(() -> !host.top().getClass().equals(AudioCallScreenActivity.class), 10000, "the call screen to close");
        // 40: End call shows while a call rings, and ends it: the callee's phone stops ringing
        bob.forget();
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        bob.await("call");
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        bob.await("callEnd");
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");

        // 46: the number is still on the pad; a call the callee declines ends with the reason on the
        // call screen (the configuration shows the server's reason and code), and is reported
        int reports = CallSteps.backendState().optInt("reports");
        bob.forget();
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring));
        AudioCallScreenActivity screen = host.waitFor(AudioCallScreenActivity.class, 10000);
        bob.reject();
        host.waitUntil(() -> CallSteps.find(screen.getWindow().getDecorView(), "Rejected (603)") != null, 10000,
                "the reason shown");
        host.waitUntil(() -> CallSteps.backendState().optInt("reports") > reports, 10000, "the call report");
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");
        // 48: a Call out to the national number typed reaches its user's phone (no other number answers)
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring_out));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "Bob's phone answers");
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");
        // a call to a number no one has (not an app user's: a Call out) ends as not found, and the dialer comes back
        CallSteps.longPress(host, R.id.backspace);
        dial(host, "2025550499");
        int reached = host.activities.size();
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring_out));
        // (its call screen may have shown the reason and closed while the choice was taken)
        host.waitUntil(() -> host.activities.size() > reached, 10000, "the call screen");
        AudioCallScreenActivity unknown = (AudioCallScreenActivity) host.activities.get(reached);
        host.waitUntil(() -> CallSteps.find(unknown.getWindow().getDecorView(), "Not Found") != null, 10000, "the reason shown");
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");

        // 43: a call out to a phone number is answered by the phone network; its keypad sends the
        // tones typed and shows them
        AppHost.backend().phoneNetwork.add(LANDLINE);
        CallSteps.longPress(host, R.id.backspace); // a long press clears the number
        CallSteps.longPress(host, R.id.dialer_zero); // and on zero gives the plus
        dial(host, LANDLINE);
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring_out));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking");
        // page dots show only for more than one page of controls
        int pages = ((android.support.v4.view.ViewPager) host.top().findViewById(R.id.active_call_pager_section)).getAdapter().getCount();
        assertEquals("page dots", pages > 1, host.top().findViewById(R.id.active_call_swipe_left_btn).isShown());
        CallSteps.tap(host, R.id.btnKeyPad);
        for (int key : new int[]{R.id.keypad_nine, R.id.keypad_pound, R.id.keypad_two, R.id.keypad_star, R.id.keypad_six}) {
            CallSteps.tap(host, key);
        }
        assertEquals("9#2*6", ((TextView) host.top().findViewById(R.id.active_call_dtmf_display)).getText().toString());
        host.waitUntil(() -> "9#2*6".equals(AppHost.callTones()), 5000, "the tones sent in the call");
        CallSteps.tap(host, R.id.close_keypad_cross);
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");
        // 48, with the domain's featureEnable_checkNumberHintedInDialer on: the dialer's hint check
        // finds an app user who is not a contact by her +1 number and by her national number (App
        // call offered), and the app call rings her
        AppHost.serverConfig("featureEnable_checkNumberHintedInDialer", true);
        carol = Phone.register(CAROL);
        for (int i = 1; i < LANDLINE.length(); i++) {
            CallSteps.tap(host, R.id.backspace); // the +1 stays on the pad
        }
        for (boolean national : new boolean[]{false, true}) {
            if (national) {
                CallSteps.longPress(host, R.id.backspace);
            }
            dial(host, CAROL);
            CallSteps.tap(host, R.id.pad_call_btn_wrapper);
            host.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && CallSteps.find(org.robolectric.shadows.ShadowDialog
                    .getLatestDialog().getWindow().getDecorView(), dialer.getString(R.string.method_fring)) != null, 5000, "App call offered");
            CallSteps.choose(host, dialer.getString(R.string.method_fring));
            carol.await("call");
            CallSteps.tap(host, R.id.active_call_end_call_btn);
            carol.await("callEnd");
            carol.forget();
            host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");
        }

        // 48, with the server's featureEnable_fringCallsForAll on (App call offered for any number):
        // the app call to the +1 number typed of an app user who is not a contact rings her phone
        AppHost.serverConfig("featureEnable_fringCallsForAll", true);
        CallSteps.longPress(host, R.id.backspace);
        CallSteps.longPress(host, R.id.dialer_zero);
        dial(host, "1" + CAROL);
        CallSteps.tap(host, R.id.pad_call_btn_wrapper);
        CallSteps.choose(host, dialer.getString(R.string.method_fring));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        carol.answer();
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking to her");
        CallSteps.tap(host, R.id.active_call_end_call_btn);

        // 48: the dialer's bar holds the country; the user opens it and picks the country below
        // the one shown, and the pad's prefix follows
        host.waitUntil(() -> host.top() instanceof DialerActivity, 10000, "the dialer back");
        DialerActivity barred = (DialerActivity) host.top();
        android.widget.Spinner country = (android.widget.Spinner) barred.getSupportActionBar().getCustomView()
                .findViewById(R.id.dialpad_country_selection_spinner);
        int picked = country.getSelectedItemPosition() + 1;
        CallSteps.pick(host, country, picked);
        String prefix = ((com.talsatix.ui.CountryAdapter.CountryItem) country.getItemAtPosition(picked)).phonePrefix;
        assertTrue("the prefix of the country picked", ((TextView) barred.findViewById(R.id.dialer_text_field)).getText().toString()
                .replaceAll("[^+0-9]", "").startsWith("+" + prefix));
    }

    /** Types the number on the dial pad. */
    private static void dial(AppHost host, String number) {
        String[] keys = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        DialerActivity dialer = (DialerActivity) host.top();
        for (char c : number.toCharArray()) {
            CallSteps.tap(host, dialer.getResources().getIdentifier("dialer_" + keys[c - '0'], "id", dialer.getPackageName()));
        }
    }

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
