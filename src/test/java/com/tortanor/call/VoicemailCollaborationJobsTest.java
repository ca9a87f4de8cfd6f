package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.EventType;
import com.talsatix.ui.CollaborationsActivity;
import com.talsatix.ui.HistoryCallsActivity;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.MultiPartiVideoCallDetailsActivity;
import com.tortanor.ui.MultiPartiVideoCallSettingsActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.UserInfoActivity;
import com.tortanor.ui.BaseSettingsActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.voicemail.VoiceMailActivity;
import com.tortanor.ui.DialerActivity;
import com.tortanor.ui.register.OnboardingSteps;
import com.tortanor.ui.register.ProvisionedUserPostRegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.MediaIndex;

/**
 * For one registered user with three app users among the phone's contacts: the
 * voicemail greeting recorded on its screen (held down, then saved) reaches the backend and is what
 * the screen plays, then and when reopened, and a voicemail left for the user is stored as waiting;
 * the collaboration actions of the calls screen's button invite by e-mail with the user's
 * collaboration details or open its access link, and My profile (the app signed in through the
 * sign-in facade) opens the details; without collaboration the button starts a group video call
 * with three picked contacts, one of whom joins at once, and one not on the app, invited by SMS,
 * whose details the call screen's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailCollaborationJobsTest {

    private Phone bob, cy, di;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.closeBlocking();
        if (cy != null) cy.closeBlocking();
        if (di != null) di.closeBlocking();
    }

    @Test
    public void greetingAndWaitingVoicemailAreKeptCollaborationDetailsAreSharedAndAGroupVideoCallInvitesThreeContacts() throws Exception {
        bob = Phone.register("2025550802");
        cy = Phone.register("2025550803");
        di = Phone.register("2025550804");
        CallSteps.phoneContact("Bob Ray", "2025550802");
        CallSteps.phoneContact("Cy Moss", "2025550803");
        CallSteps.phoneContact("Di Ames", "2025550804");
        CallSteps.phoneContact("Ed Low", "2025550805"); // not an app user: invited by SMS
        // the domain gave the user a collaboration room; its details come with the provision lookup;
        // the app signs in through the sign-in facade too
        OnboardingSteps.config("feature_enable_get_user_provision_on_registration", true, "featureEnable_loginWithFacade", true);
        AppHost.backend().giveCollaboration("US", "2025550801", "+18005550199", "+448005550199");
        AppHost host = CallSteps.start("2025550801");
        ProvisionedUserPostRegistrationActivity post = host.waitFor(ProvisionedUserPostRegistrationActivity.class, 5000);
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        host.waitFor(DialerActivity.class, 10000);

        // the greeting entry of the settings opens the voicemail screen
        MainSettingsActivity settings = CallSteps.menu(host, R.id.setting_navigation, MainSettingsActivity.class);
        Runnable openGreeting = () -> com.tortanor.ui.settings.SettingsSteps.tapRow(host, settings, BaseSettingsActivity.SettingItem.MORE_SETTINGS_VOICEMAIL_GREETING);
        openGreeting.run();
        VoiceMailActivity screen = host.waitFor(VoiceMailActivity.class, 5000);

        // a short tap on record records nothing and says to press and hold
        View record = screen.findViewById(R.id.iv_record_button);
        OnboardingSteps.assertShown(record);
        long tap = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        host.settle(500);
        assertEquals(screen.getString(R.string.voice_mail_greeting_press_and_hold), ShadowToast.getTextOfLatestToast());
        // the record button held down records (the microphone writes the recording) until let go
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.settle(2000);
        long up = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        host.settle(300);

        // saved, the greeting is uploaded; the screen reads back the one recorded (from the press
        // until saved: the recorder runs while the save question is up), and again when reopened
        long saved = SystemClock.uptimeMillis();
        OnboardingSteps.tap(host, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        host.waitUntil(() -> CallSteps.backendState().opt("greeting") != null, 10000, "the greeting at the backend");
        greetingShown(host, screen, up - down, saved - down);
        screen.finish();
        host.waitUntil(() -> host.top() == settings, 5000, "the settings back");
        openGreeting.run();
        greetingShown(host, host.waitFor(VoiceMailActivity.class, 5000), up - down, saved - down);

        // a voicemail left for the user: the mailbox's waiting-voicemail count is stored
        AppHost.backend().leaveVoicemail(CallSteps.me());
        EventsTable events = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
        host.waitUntil(() -> {
            try (Cursor row = events.getReadableDatabase().rawQuery("SELECT * FROM " + EventsTable.eventsTable + " WHERE type = ?",
                    new String[]{String.valueOf(EventType.WAITING_VOICE_MAIL.toInt())})) {
                return row.getCount() == 1;
            }
        }, 10000, "the waiting voicemail stored");

        // 50: the calls screen's button offers to start or invite to a collaboration; the user the
        // domain gave a collaboration room invites by e-mail with its details, or opens its access link
        HistoryCallsActivity calls = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        View fab = calls.findViewById(R.id.buddy_list_activity_floating_btn);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.choose(host, calls.getString(R.string.collaboration_actions_dialog_invite));
        host.settle(500);
        String mail = host.outsideIntents.get(host.outsideIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        String link = AppHost.backend().url() + "/collaboration/12025550801";
        assertTrue(mail, mail.contains(link) && mail.contains("+18005550199 or +448005550199"));
        assertEquals(calls.getString(R.string.invite_collaboration_email_subject),
                host.outsideIntents.get(host.outsideIntents.size() - 1).getStringExtra(Intent.EXTRA_SUBJECT));
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.tap(host, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // Start
        host.settle(500);
        assertEquals(link, host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
        // My profile's View details, enabled once the facade's sign-in hands a token, opens the collaboration details
        UserInfoActivity profile = CallSteps.menu(host, R.id.info_navigation, UserInfoActivity.class);
        ListView rows = (ListView) profile.findViewById(R.id.menu_list);
        View[] viewDetails = new View[1];
        host.waitUntil(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                viewDetails[0] = CallSteps.find(row, profile.getString(R.string.user_profile_menu_item_view_details)) != null ? row : viewDetails[0];
            }
            return viewDetails[0] != null && viewDetails[0].isEnabled();
        }, 5000, "View details enabled");
        CallSteps.tap(host, viewDetails[0]);
        host.waitFor(CollaborationsActivity.class, 5000).onBackPressed();
        host.settle(300);
        profile.onBackPressed();
        host.settle(300);

        // 45: in a domain without collaboration the same button starts a group video call: three
        // contacts picked and one not on the app, the caller's name given (a two-letter one is too
        // short), the room is made, all are invited to it (that one by SMS) and the call to its bridge is answered
        AppHost.serverConfig("featureEnable_collaboration", false, "featureEnable_multiplePickerMode", true);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        SelectContactActivity picker = host.waitFor(SelectContactActivity.class, 5000);
        CallSteps.tapRow(host, picker, "Bob Ray");
        CallSteps.tapRow(host, picker, "Cy Moss");
        CallSteps.tapRow(host, picker, "Di Ames");
        CallSteps.tapRow(host, picker, "Ed Low");
        CallSteps.tap(host, picker.getString(R.string.text_timeline_group_participant_total, 4, 4));
        MultiPartiVideoCallSettingsActivity options = host.waitFor(MultiPartiVideoCallSettingsActivity.class, 5000);
        ((EditText) options.findViewById(R.id.tvSettingTextInput)).setText("Jo");
        assertFalse("Continue with a two-letter name", options.findViewById(R.id.settingsContinueButton).isEnabled());
        ((EditText) options.findViewById(R.id.tvSettingTextInput)).setText("Alice");
        CallSteps.tap(host, R.id.settingsContinueButton);
        // Bob joins the room as soon as his invitation comes, before the bridge answers the user's call
        String[] id = new String[1];
        host.waitUntil(() -> (id[0] = conferenceOf(bob)) != null, 10000, "Bob's invitation");
        Phone.rest("POST", "/v1.3/users/mpv/join?key=" + bob.key + "&conference_id=" + id[0] + "&user_nick_name=Bob", null);
        host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "the bridge's answer");
        assertTrue("End call", host.top().findViewById(R.id.active_call_end_call_btn).isShown());
        String room = calls().getActiveCall().e().b();
        assertTrue("a conference room called: " + room, room.startsWith("conference-"));
        for (Phone invited : new Phone[]{bob, cy, di}) {
            host.waitUntil(() -> invited.inbox().toString().contains(room), 10000, "the invitation at " + invited.fullId);
        }
        host.waitUntil(() -> MultiPartyConferenceManager.getInstance().getRoomDetails().getInvitees().getAllInvitees().toString().contains("2025550805"), 10000, "Ed invited by his number");
        host.waitUntil(() -> CallSteps.clearOfBar(host.top(), R.id.active_call_video_info_time), 10000, "the call's time clear of the bar");
        host.waitUntil(() -> CallSteps.clearOfBar(host.top(), R.id.call_menu_button), 10000, "More options clear of the bar");
        // the call screen's menu opens the call's details, which list who is in the room
        CallSteps.tap(host, R.id.call_menu_button);
        View info = CallSteps.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                options.getString(R.string.menu_title_call_screen_info));
        while (!(info.getParent() instanceof ListView)) info = (View) info.getParent();
        ListView items = (ListView) info.getParent();
        assertTrue("the call's details entry in sight", info.isShown() && info.getHeight() > 0);
        items.performItemClick(info, items.getPositionForView(info), 0);
        MultiPartiVideoCallDetailsActivity details = host.waitFor(MultiPartiVideoCallDetailsActivity.class, 5000);
        host.waitUntil(() -> CallSteps.listShows(details, "Alice") && CallSteps.listShows(details, "Bob"), 10000, "the participants listed");
    }

    /** The conference room the phone's user was invited to, or null while no invitation waits. */
    private static String conferenceOf(Phone invited) {
        org.json.JSONArray inbox = invited.inbox();
        for (int i = 0; i < inbox.length(); i++) {
            org.json.JSONObject room = inbox.optJSONObject(i).optJSONObject("conference_details");
            if (room != null) return room.optString("conference_id");
        }
        return null;
    }

    /** The voicemail screen has fetched the greeting recorded, ready to play, and says so; it lasts from the press until saved. */
    private static void greetingShown(AppHost host, VoiceMailActivity screen, long held, long recorded) throws Exception {
        host.waitUntil(() -> screen.findViewById(R.id.iv_play_button).isEnabled(), 10000, "the greeting to play");
        assertEquals(screen.getString(R.string.voice_mail_greeting_default), ((TextView) screen.findViewById(R.id.tv_voice_mail_info)).getText().toString());
        long length = MediaIndex.duration(new File(ProfileManager.getVoiceMailUri().getPath()));
        assertTrue("a greeting of " + length + " ms for a hold of " + held + " ms, saved at " + recorded + " ms", length > held - 500 && length < recorded + 500);
    }

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
