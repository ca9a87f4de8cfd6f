package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixroto.kandy.api.services.calls.k;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.EventType;
import com.talsatix.ui.HistoryCallsActivity;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.MultiPartiVideoCallSettingsActivity;
import com.tortanor.ui.SelectContactActivity;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 49, 50 and 45 for one registered user with two app users among the phone's contacts: the
 * voicemail greeting recorded on its screen (held down, then saved) reaches the backend, and a
 * voicemail left for the user is stored as waiting; the collaboration actions of the calls screen's
 * button invite by e-mail with the user's collaboration details or open its access link; without
 * collaboration the button starts a group video call with two picked contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailCollaborationJobsTest {

    private Phone bob, cy;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.closeBlocking();
        if (cy != null) cy.closeBlocking();
    }

    @Test
    public void greetingAndWaitingVoicemailAreKeptCollaborationDetailsAreSharedAndAGroupVideoCallInvitesTwoContacts() throws Exception {
        bob = Phone.register("2025550802");
        cy = Phone.register("2025550803");
        CallSteps.phoneContact("Bob Ray", "2025550802");
        CallSteps.phoneContact("Cy Moss", "2025550803");
        // the domain gave the user a collaboration room; its details come with the provision lookup
        OnboardingSteps.config("feature_enable_get_user_provision_on_registration", true);
        AppHost.backend().giveCollaboration("US", "2025550801", "+18005550199", "+448005550199");
        AppHost host = CallSteps.start("2025550801");
        ProvisionedUserPostRegistrationActivity post = host.waitFor(ProvisionedUserPostRegistrationActivity.class, 5000);
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        host.waitFor(DialerActivity.class, 10000);

        // the greeting entry of the settings opens the voicemail screen
        MainSettingsActivity settings = CallSteps.menu(host, R.id.setting_navigation, MainSettingsActivity.class);
        ListView list = (ListView) settings.findViewById(R.id.lvSettings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof SettingsEntry
                    && ((SettingsEntry) entry).getSettingItem() == BaseSettingsActivity.SettingItem.MORE_SETTINGS_VOICEMAIL_GREETING) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        VoiceMailActivity screen = host.waitFor(VoiceMailActivity.class, 5000);

        // the record button held down records (the microphone writes the recording) until let go
        View record = screen.findViewById(R.id.iv_record_button);
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.settle(300);
        Files.write(new File(ProfileManager.getVoiceMailGreetingUri().getPath()).toPath(), "#!AMR\n greeting".getBytes(StandardCharsets.US_ASCII));
        host.settle(1700);
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        host.settle(300);

        // saved, the greeting is uploaded
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitUntil(() -> CallSteps.backendState().opt("greeting") != null, 10000, "the greeting at the backend");

        // a voicemail left for the user: the mailbox's waiting-voicemail count is stored
        AppHost.backend().leaveVoicemail(CallSteps.me());
        EventsTable events = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
        host.waitUntil(() -> {
            try (Cursor row = events.getReadableDatabase2().rawQuery("SELECT * FROM " + EventsTable.eventsTable + " WHERE type = ?",
                    new String[]{String.valueOf(EventType.WAITING_VOICE_MAIL.toInt())})) {
                return row.getCount() == 1;
            }
        }, 10000, "the waiting voicemail stored");

        // 50: the calls screen's button offers to start or invite to a collaboration; the user the
        // domain gave a collaboration room invites by e-mail with its details, or opens its access link
        phoneApp("mail.app", new IntentFilter(Intent.ACTION_SEND, "message/rfc822"));
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        phoneApp("web.browser", links);
        HistoryCallsActivity calls = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        View fab = calls.findViewById(R.id.buddy_list_activity_floating_btn);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.choose(host, calls.getString(R.string.collaboration_actions_dialog_invite));
        host.settle(500);
        String mail = host.outsideIntents.get(host.outsideIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        String link = AppHost.backend().url() + "/collaboration/2025550801";
        assertTrue(mail, mail.contains(link) && mail.contains("+18005550199 or +448005550199"));
        assertEquals(calls.getString(R.string.invite_collaboration_email_subject),
                host.outsideIntents.get(host.outsideIntents.size() - 1).getStringExtra(Intent.EXTRA_SUBJECT));
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.tap(host, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE)); // Start
        host.settle(500);
        assertEquals(link, host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());

        // 45: in a domain without collaboration the same button starts a group video call: two
        // contacts picked, the caller's name given, the room is made, both are invited to it and the
        // call to its bridge is answered
        AppHost.serverConfig("featureEnable_collaboration", false, "use_action_bar", true, "enabled_multiselection", true,
                "featureEnable_multiplePickerMode", true);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        SelectContactActivity picker = host.waitFor(SelectContactActivity.class, 5000);
        CallSteps.tapRow(host, picker, "Bob Ray");
        CallSteps.tapRow(host, picker, "Cy Moss");
        CallSteps.tap(host, picker.getString(R.string.text_timeline_group_participant_total, 2, 4));
        MultiPartiVideoCallSettingsActivity options = host.waitFor(MultiPartiVideoCallSettingsActivity.class, 5000);
        ((EditText) options.findViewById(R.id.tvSettingTextInput)).setText("Alice");
        CallSteps.tap(host, R.id.settingsContinueButton);
        host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING, 10000, "the bridge's answer");
        String room = calls().getActiveCall().e().a();
        assertTrue("a conference room called: " + room, room.startsWith("conference-"));
        for (Phone invited : new Phone[]{bob, cy}) {
            host.waitUntil(() -> invited.inbox().toString().contains(room), 10000, "the invitation at " + invited.fullId);
        }
    }

    /** An app on the phone that takes what the filter names. */
    private static void phoneApp(String name, IntentFilter takes) throws Exception {
        ComponentName app = new ComponentName(name, name + ".Main");
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, takes);
    }

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
