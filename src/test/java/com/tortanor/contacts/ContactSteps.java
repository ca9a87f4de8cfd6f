package com.tortanor.contacts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.call.CallSteps;
import com.tortanor.ui.BuddyListActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Shared steps of the contacts job tests: a phone with contacts, a registered user on the home screen, taps. */
public final class ContactSteps {
    private static int next = 5550300;

    private ContactSteps() {
    }

    /** A fresh US number for this run. */
    static synchronized String newPhone() {
        return "202" + (next++);
    }

    /** The server's configuration for the contacts screens: app users marked in the lists. */
    private static final Object[] BASE_CONFIG = {"featureShow_fringerIndicationInContactList", true};

    /** The phone's address book holds this contact (as the native contacts app stores it). */
    static void phoneContact(String name, String number) throws Exception {
        AppHost.pointAtBackend(); // the phone's contacts store comes with the host's settings
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * The server's configuration marks app users in the contacts lists and turns the given features on (keys and values), and a new
     * user who allows what the app asks for (the phone's contacts) registers, which ends on the home screen.
     */
    static AppHost home(String phone, Object... config) {
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks for
        Object[] all = java.util.Arrays.copyOf(BASE_CONFIG, BASE_CONFIG.length + config.length);
        System.arraycopy(config, 0, all, BASE_CONFIG.length, config.length);
        AppHost.serverConfig(all);
        AppHost host = AppHost.registerNewUser("US", phone);
        host.waitFor(BuddyListActivity.class, 10000);
        return host;
    }

    /** Presses back until the screen of this class is in front. */
    public static <T extends Activity> T backTo(AppHost host, Class<T> type) {
        for (int i = 0; i < 5 && !type.isInstance(host.top()); i++) {
            host.top().onBackPressed();
            host.settle(500);
        }
        return host.waitFor(type, 5000);
    }

    /** Taps the side menu's entry with this title. */
    static void tapSideMenu(AppHost host, Activity screen, String title) {
        View menu = CallSteps.openMenu(host);
        View entry = findText(menu, title);
        while (entry != null && !(entry instanceof android.support.design.internal.NavigationMenuItemView)) {
            entry = (View) entry.getParent();
        }
        if (entry == null) {
            throw new AssertionError("no side menu entry " + title);
        }
        assertTrue("the side menu entry " + title + " not in sight", CallSteps.tap(host, entry));
        host.settle(800);
    }

    /** The text view showing exactly this text. */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the field as a user does, then lets the app work. */
    static void type(AppHost host, EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        host.settle(800);
    }

    /** Taps the first row of the list whose texts contain the given text, scrolled to where shown; fails if none does. */
    static void tapRow(AppHost host, AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row == null || !row.getGlobalVisibleRect(new android.graphics.Rect())) {
                row = CallSteps.rowAt(host, list, i);
            }
            if (shows(row, text)) {
                // the row's own click handler (settings lines have one), else the list's
                View line = row.findViewById(R.id.rel_more_line_layout);
                if (line != null && line.hasOnClickListeners()) {
                    assertTrue(text + " not in sight", CallSteps.tap(host, line));
                } else if (row.hasOnClickListeners()) {
                    assertTrue(text + " not in sight", CallSteps.tap(host, row));
                } else {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                }
                host.settle(800);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A long press on the first row of the list in sight that shows the given text. */
    static void longPressRow(AppHost host, AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                assertTrue(text + " not in sight, or its long press did nothing", list.getChildAt(i).getGlobalVisibleRect(new android.graphics.Rect()) && list.getChildAt(i).performLongClick());
                host.settle(300);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the row of the screen's recycler list that shows the given text. */
    static void tapRecyclerRow(AppHost host, Activity screen, String text) {
        android.support.v7.widget.RecyclerView list = find(screen.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                assertTrue(text + " not in sight", CallSteps.tap(host, list.getChildAt(i)));
                host.settle(800);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Picks the option with this label in the options dialog the app shows. */
    static void chooseOption(AppHost host, String label) {
        tapRow(host, options(host), label);
    }

    /** The list of the options dialog shown over the top screen. */
    static AdapterView<?> options(AppHost host) {
        android.support.v4.app.FragmentActivity top = (android.support.v4.app.FragmentActivity) host.top();
        for (android.support.v4.app.Fragment f : top.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.talsatix.ui.widget.CustomDialogFragment && f.getView() != null) {
                return (AdapterView<?>) f.getView().findViewById(R.id.lstOptions);
            }
        }
        throw new AssertionError("no options shown");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether any text on the screen, lists' rows included, contains the given text. */
    public static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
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

    /** Whether a row with this name shows the app-user mark. */
    static boolean appUserMarked(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, name) && row.findViewById(R.id.fringIndicator).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Taps the home screen's tab with this title. */
    static void tapTab(AppHost host, BuddyListActivity home, String title) {
        tapTab(host, home, title, false);
    }

    /** Taps the first (or the last) of the home screen's tabs with this title. */
    static void tapTab(AppHost host, BuddyListActivity home, String title, boolean last) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        for (int n = strip.getChildCount(), i = last ? n - 1 : 0; i >= 0 && i < n; i += last ? -1 : 1) {
            if (shows(strip.getChildAt(i), title)) {
                assertTrue("the tab " + title + " not in sight", CallSteps.tap(host, strip.getChildAt(i)));
                host.settle(800);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The contacts tab shown on the home screen: its list. */
    static AdapterView<?> shownList(BuddyListActivity home) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(R.id.buddy_list_view_pager);
        android.support.v4.app.Fragment tab = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (AdapterView<?>) tab.getView().findViewById(R.id.contactss_list);
    }
}
