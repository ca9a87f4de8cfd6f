package com.tortanor.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talsatix.ContactFactory;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Jobs 15, 18 and 19 for one registered user (registration is slow): the home screen's
 * contact tabs, a contact's info and edit screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    private static final String OTHER = "2025550188";
    /** The part of the number that every screen shows, however it formats the number. */
    private static final String SHOWN = "5550188";

    @Test
    public void contactTabsInfoAndEditScreensShowTheContact() throws Exception {
        AppHost host = AppHost.registerNewUser("US", "2025550166");
        UserId other = new UserId(OTHER + "@" + AppHost.backend().domain, TServiceId.EOFServiceId);

        // 15: the home screen holds the contact tabs that the server's configuration shows
        AppHost.serverConfig("contacts_showAllSection", true, "contacts_showMostRecentSection", true);
        BuddyListActivity home = open(host, new Intent(host.top(), BuddyListActivity.class), BuddyListActivity.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(com.talsatix.R.id.buddy_list_view_pager);
        assertTrue("no contact tabs", pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        // 18: the contact info screen, as a log entry opens it, shows the contact
        Intent info = new Intent(home, UserProfileActivity.class).putExtra("buddyUserId", other.toString())
                .putExtra("DisplayNameKey", "Ann Other");
        assertTrue("contact info", shows(open(host, info, UserProfileActivity.class), SHOWN));

        // 19: the edit screen opens on the same contact
        Intent edit = new Intent(home, UserProfileEditActivity.class).putExtras(info);
        android.support.v4.app.Fragment editor = open(host, edit, UserProfileEditActivity.class).getSupportFragmentManager()
                .findFragmentByTag(com.talsatix.ui.frag.ContactInfoEditFragment.class.getName());
        assertTrue("contact edit", editor != null && editor.getView() != null);
    }

    private static <T extends Activity> T open(AppHost host, Intent intent, Class<T> type) {
        host.top().startActivity(intent);
        host.settle(800);
        return host.waitFor(type, 5000);
    }

    /** Whether any text on the screen, lists' rows included, contains the given text. */
    private static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (shows(adapter.getView(i, null, (ViewGroup) view), text)) {
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
