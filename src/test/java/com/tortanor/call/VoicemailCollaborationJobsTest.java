package com.tortanor.call;

import static org.junit.Assert.assertTrue;


import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.ui.HistoryCallsActivity;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseSettingsActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.voicemail.VoiceMailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 49 and 50 for one registered user: the voicemail greeting recorded on its screen (held
 * down, then saved) reaches the backend; the collaboration actions of the call log's button check
 * the user's collaboration details before inviting.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailCollaborationJobsTest {

    @Test
    public void greetingIsSavedAndCollaborationNeedsItsDetails() throws Exception {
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

        // 50: the call log's button (its actions opened) offers to start or invite to a
        // collaboration; a user the domain gave no collaboration details is told so
        AppHost.serverConfig("featureShow_dialer_floationg_action_button", false);
        HistoryCallsActivity calls = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        View fab = calls.findViewById(R.id.buddy_list_activity_floating_btn);
        CallSteps.tap(host, fab.findViewById(R.id.fab_main_action_btn));
        host.settle(500);
        CallSteps.tap(host, fab.findViewById(R.id.fab_act_btn_secondary_action_3));
        CallSteps.choose(host, calls.getString(R.string.collaboration_actions_dialog_invite));
        host.settle(500);
        assertTrue("no collaboration details", CallSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                calls.getString(R.string.no_collaboration_data_text)) != null);
    }
}
