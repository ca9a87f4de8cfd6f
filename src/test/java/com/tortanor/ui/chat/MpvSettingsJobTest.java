package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.GroupDetailsActivity;
import com.tortanor.ui.MultiPartiVideoCallSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A group's video call opens the call settings screen; a name too short keeps Continue
 * off, a name long enough starts the conference call with it, video on, and the call goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class MpvSettingsJobTest {

    @Test
    public void groupVideoCallAsksForTheCallSettings() throws Exception {
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks for
        AppHost host = AppHost.registerNewUser("US", "2025550471");
        Peer ann = Peer.signUp("2025550472");
        String group = ann.group("Standup", ChatSteps.me());
        ann.groupText(group, "call at ten");
        ChatSteps.openConversation(host, "Standup");
        ChatSteps.menu(host, R.id.action_group_info);
        GroupDetailsActivity details = host.waitFor(GroupDetailsActivity.class, 5000);
        host.waitUntil(() -> details.findViewById(R.id.group_details_video_call_action_btn) != null
                && details.findViewById(R.id.group_details_video_call_action_btn).isEnabled(), 5000, "the group's video call");
        ChatSteps.tapView(host, details.findViewById(R.id.group_details_video_call_action_btn));

        MultiPartiVideoCallSettingsActivity settings = host.waitFor(MultiPartiVideoCallSettingsActivity.class, 5000);
        EditText name = (EditText) settings.findViewById(R.id.tvSettingTextInput);
        name.setText("Al");
        assertFalse("Continue with a two-letter name", settings.findViewById(R.id.settingsContinueButton).isEnabled());
        name.setText("Alice");
        assertTrue(settings.findViewById(R.id.settingsContinueButton).isEnabled());
        ChatSteps.tapView(host, settings.findViewById(R.id.settingsContinueButton));
        host.waitFor(AudioCallScreenActivity.class, 10000);
        assertEquals("Alice", KandyApplication.getInstance().getStartPreferences().getString("mpv_nickname", null));
        // with video on (the default), the bridge answers and the conference goes on sending video
        com.talsatix.CallManager calls = KandyApplication.getInstance().getCallManager();
        host.waitUntil(() -> calls.getActiveCall() != null && calls.getActiveCall().c() == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING,
                10000, "the bridge's answer");
        host.waitUntil(() -> calls.getActiveCall().l(), 10000, "video sent");
        host.settle(500);
        assertTrue("the call screen", host.top() instanceof AudioCallScreenActivity);
    }
}
