package com.tortanor.ui.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.MainSettingsActivity;

/** Shared steps of the profile and settings job tests: the side menu, settings rows and what a screen shows. */
public final class SettingsSteps {
    private static int next = 5557000 + (int) (System.nanoTime() % 1000) * 3;

    private SettingsSteps() {
    }

    /** A new phone number for this run. */
    static synchronized String newPhone() {
        return "203" + (next++);
    }

    /** The signed-in user's full id. */
    static String me() {
        return KandyApplication.getInstance().getStartPreferences().getString("userName", null);
    }

    /** Opens the side menu's item on the screen in front (the home screen's drawer), as its user taps it. */
    static <T extends Activity> T sideMenu(AppHost host, int itemId, Class<T> opens) {
        return com.tortanor.call.CallSteps.menu(host, itemId, opens);
    }

    /** The main settings screen, through the side menu of the home screen. */
    public static MainSettingsActivity settings(AppHost host) {
        return sideMenu(host, R.id.setting_navigation, MainSettingsActivity.class);
    }

    /** Taps the settings row of the item on the settings screen (the first such row under its title), as its user would. */
    public static View tapRow(AppHost host, Activity screen, SettingItem item) {
        View row = row(host, screen, item);
        View line = row.findViewById(R.id.rel_more_line_layout);
        assertTrue(item + " row not in sight", com.tortanor.call.CallSteps.tap(host, line != null && line.hasOnClickListeners() ? line : row));
        return row;
    }

    /** The settings row of the item as the list shows it with its title, once the user scrolled to it. */
    static View row(AppHost host, Activity screen, SettingItem item) {
        ListView list = (ListView) screen.findViewById(R.id.lvSettings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object entry = adapter.getItem(i);
            if (entry instanceof SettingsEntry && ((SettingsEntry) entry).getSettingItem() == item && !((SettingsEntry) entry).isSectionHeader()) {
                View row = com.tortanor.call.CallSteps.rowAt(host, list, i);
                TextView title = (TextView) row.findViewById(R.id.tvSettingTitle);
                assertTrue(item + " row has no title", title == null || title.getText().length() > 0);
                return row;
            }
        }
        throw new AssertionError(item + " is not listed on " + screen.getClass().getSimpleName());
    }

    /** Whether the settings screen lists a row of the item. */
    static boolean listed(Activity screen, SettingItem item) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.lvSettings)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object entry = adapter.getItem(i);
            if (entry instanceof SettingsEntry && ((SettingsEntry) entry).getSettingItem() == item) {
                return true;
            }
        }
        return false;
    }

    /** Whether any text on the screen, lists' rows included, contains the given text. */
    static boolean shows(Activity screen, String text) {
        return com.tortanor.contacts.ContactSteps.shows(screen, text);
    }
}
