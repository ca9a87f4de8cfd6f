/*
 * A Robolectric test registers a new user, starts the main settings with an extra naming the
 * more-settings section, and taps its messages row to open the message settings. There it picks
 * manual media download and presses back. It then checks that the same main settings instance
 * returns and that its messages row now carries the manual-download title.
 */
package com.tortanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talsatix.R;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen started for a result: the main settings open the message settings, the user
 * picks manual media download and goes back; the main settings come back and show that choice.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsResultTest {

    @Test
    public void pickedDownloadModeShowsInTheSettingsThatOpenedIt() {
        AppHost host = AppHost.registerNewUser("US", "2025550155");
        host.top().startActivity(new Intent(host.top(), MainSettingsActivity.class).putExtra("more_settings_section", "more_settings_item"));
        MainSettingsActivity settings = host.waitFor(MainSettingsActivity.class, 5000);
        com.tortanor.ui.settings.SettingsSteps.tapRow(host, settings, BaseSettingsActivity.SettingItem.MORE_SETTINGS_MESSAGE);
        MessageSettingsActivity messages = host.waitFor(MessageSettingsActivity.class, 5000);

        com.tortanor.ui.register.OnboardingSteps.tap(host, messages, R.id.mediaManualItem);
        messages.onBackPressed();
        // assertSame requires the original main settings object to come back, not a newly created
        // one.
        assertSame(settings, host.waitFor(MainSettingsActivity.class, 5000));
        ListAdapter shown = ((ListView) settings.findViewById(R.id.lvSettings)).getAdapter();
        // The row's position comes from messagesEntry, so the check holds wherever the entry sits
        // in the list.
        assertEquals(settings.getString(R.string.message_settings_media_manual), ((SettingsEntry) shown.getItem(messagesEntry(settings))).getTitle());
    }

    /** The position of the messages entry in the settings list. */
    private static int messagesEntry(MainSettingsActivity settings) {
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.lvSettings)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object entry = adapter.getItem(i);
            // Items that are not SettingsEntry are passed over, and only the row tied to the
            // messages setting matches.
            if (entry instanceof SettingsEntry && ((SettingsEntry) entry).getSettingItem() == BaseSettingsActivity.SettingItem.MORE_SETTINGS_MESSAGE) {
                return i;
            }
        }
        // Throwing fails the test at once instead of handing getItem an invalid position.
        throw new AssertionError("no messages entry in the settings");
    }
}
