package com.tortanor.call;


import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseSettingsActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.voicemail.VoiceMailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 49: the voicemail greeting recorded on its screen (held down, then saved) reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailJobsTest {

    @Test
    public void recordedGreetingIsSavedAtTheBackend() throws Exception {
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
    }
}
