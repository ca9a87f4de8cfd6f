package com.tortanor.call;

import static org.junit.Assert.assertTrue;


import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixroto.kandy.api.services.calls.k;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.ui.HistoryCallsActivity;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.MultiPartiVideoCallSettingsActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.BaseSettingsActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.voicemail.VoiceMailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 49, 50 and 45 for one registered user with two app users among the phone's contacts: the
 * voicemail greeting recorded on its screen (held down, then saved) reaches the backend; the
 * collaboration actions of the calls screen's button check the user's collaboration details before
 * inviting; without collaboration the button starts a group video call with two picked contacts.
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
    public void greetingIsSavedCollaborationNeedsItsDetailsAndAGroupVideoCallInvitesTwoContacts() throws Exception {
        bob = Phone.register("2025550802");
        cy = Phone.register("2025550803");
        CallSteps.phoneContact("Bob Ray", "2025550802");
        CallSteps.phoneContact("Cy Moss", "2025550803");
        AppHost host = CallSteps.start("2025550801");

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

        // 50: the calls screen's button offers to start or invite to a collaboration; a user the
        // domain gave no collaboration details is told so
        HistoryCallsActivity calls = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        View fab = calls.findViewById(R.id.buddy_list_activity_floating_btn);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.choose(host, calls.getString(R.string.collaboration_actions_dialog_invite));
        host.settle(500);
        assertTrue("no collaboration details", CallSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                calls.getString(R.string.no_collaboration_data_text)) != null);
        CallSteps.choose(host, calls.getString(R.string.ok_label));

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

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
