package com.tortanor.call;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the call job tests, as a user takes them on the screens (and the phone's part in them). */
public final class CallSteps {

    private CallSteps() {
    }

    /** The incoming call's notification the phone shows, or null. */
    static android.app.Notification callNotification() {
        return java.util.Arrays.stream(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class).getActiveNotifications())
                .map(android.service.notification.StatusBarNotification::getNotification)
                .filter(n -> android.app.Notification.CATEGORY_CALL.equals(n.category)).findFirst().orElse(null);
    }

    /**
     * A new user (on the phone's Wi-Fi), who lets the app use what it asks for (the microphone,
     * camera, storage, contacts), registered from the launcher; the app shows its home screen.
     */
    static AppHost start(String phone) {
        AppHost.otherApps = AppHost::userAllowsPermissions;
        return AppHost.registerNewUser("US", phone);
    }

    /** A contact the phone's user keeps in the phone's address book. */
    public static void phoneContact(String name, String number) throws Exception {
        AppHost.pointAtBackend(); // the phone's contacts store is in place
        java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
                .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
    }

    /** The signed-in user's full id. */
    static String me() {
        return KandyApplication.getInstance().getStartPreferences().getString("userName", null);
    }

    /** What the backend holds for the signed-in user (see Backend.state). */
    static org.json.JSONObject backendState() {
        try {
            return AppHost.backend().state(me());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the side menu of the screen the user sees, taps its item, and waits for the new screen it opens. */
    public static <T extends Activity> T menu(AppHost host, int itemId, Class<T> opens) {
        Activity from = host.top();
        NavigationView nav = openMenu(host);
        View item = find(nav, nav.getMenu().findItem(itemId).getTitle().toString());
        assertTrue("the side menu's item not in sight", item != null && item.getGlobalVisibleRect(new android.graphics.Rect()));
        while (!item.hasOnClickListeners() && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        assertTrue("the side menu's item not taken", tap(host, item));
        host.waitUntil(() -> host.top() != from, 5000, "a new screen");
        return host.waitFor(opens, 5000);
    }

    /**
     * Opens the side menu of the screen the user sees: with the toolbar's Open menu button where the
     * toolbar shows, else by a swipe in from the screen's left edge. Returns once it is open.
     */
    public static NavigationView openMenu(AppHost host) {
        Activity screen = host.top();
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) screen.findViewById(R.id.drawer_layout);
        java.util.ArrayList<View> button = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(button, screen.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (button.isEmpty() || !tap(host, button.get(0))) {
            // a quick swipe: the finger slides right from the edge, 16 pixels each 10 ms
            long down = android.os.SystemClock.uptimeMillis();
            int y = drawer.getHeight() / 2, to = drawer.getWidth() * 3 / 4, x = 1;
            drawer.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            for (int k = 1; x < to; k++) {
                x = Math.min(to, x + 16);
                drawer.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 10 * k, x < to ? android.view.MotionEvent.ACTION_MOVE
                        : android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        host.waitUntil(() -> drawer.isDrawerOpen(android.support.v4.view.GravityCompat.START), 5000, "the side menu to open");
        return (NavigationView) screen.findViewById(R.id.nav_view);
    }

    /** A tap as a user makes it: only on a control that is shown, with room on the screen, and enabled. Returns whether it was taken. */
    public static boolean tap(AppHost host, View control) {
        boolean shown = control.isShown() && control.getWidth() > 0 && control.getHeight() > 0 && control.isEnabled();
        if (shown) {
            control.performClick();
            host.settle(300);
        }
        return shown;
    }

    /** Taps a control of the screen the user sees, once it shows (what slides in takes its time). */
    public static void tap(AppHost host, int id) {
        Activity screen = host.top();
        View control = screen.findViewById(id);
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; control != null && !(control.isShown() && control.getWidth() > 0
                && control.getHeight() > 0 && control.isEnabled()) && System.currentTimeMillis() < end; ) {
            host.settle(100);
        }
        assertTrue("no control " + screen.getResources().getResourceEntryName(id) + " to tap on " + screen.getClass().getSimpleName()
                + (control == null ? "" : " (shown " + control.isShown() + ", " + control.getWidth() + "x" + control.getHeight()
                + ", enabled " + control.isEnabled() + ")"), control != null && tap(host, control));
    }

    /** Taps the control showing that text on the screen the user sees (its bar included). */
    static void tap(AppHost host, String text) {
        View shown = find(host.top().getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" to tap", shown != null);
        while (!shown.hasOnClickListeners() && shown.getParent() instanceof View) {
            shown = (View) shown.getParent();
        }
        assertTrue("\"" + text + "\" not in sight", tap(host, shown));
    }

    /**
     * Picks the entry of the options menu on the bar of the screen the user sees, as its user does: its
     * action where the bar shows it, else the bar's More options and then the entry in the list that drops down.
     */
    public static void menuEntry(AppHost host, int itemId) {
        Activity screen = host.top();
        String name = screen.getResources().getResourceEntryName(itemId);
        android.support.v7.widget.ActionMenuView bar = null;
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; (bar = actions(screen.getWindow().getDecorView(), itemId)) == null
                && System.currentTimeMillis() < end; ) {
            host.settle(100);
        }
        assertTrue("no bar with the menu's " + name + " on " + screen.getClass().getSimpleName(), bar != null);
        View action = bar.findViewById(itemId);
        if (action != null && tap(host, action)) {
            return;
        }
        View more = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((android.support.v7.widget.ActionMenuView.LayoutParams) bar.getChildAt(i).getLayoutParams()).isOverflowButton) {
                more = bar.getChildAt(i);
            }
        }
        assertTrue("no " + name + " nor More options on the bar of " + screen.getClass().getSimpleName(), more != null && tap(host, more));
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("More options dropped no list", popup != null && popup.isShowing());
        View dropped = popup.getContentView();
        AdapterView<?> entries = (AdapterView<?>) (dropped instanceof AdapterView ? dropped : ((ViewGroup) dropped).getChildAt(0));
        String title = bar.getMenu().findItem(itemId).getTitle().toString();
        View entry = null;
        // the list drops down in its frames: its entry shows once laid out
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; !((entry = row(entries, find(entries, title))) != null && entry.isEnabled()
                && entry.getGlobalVisibleRect(new android.graphics.Rect())) && System.currentTimeMillis() < end; ) {
            host.settle(100);
        }
        assertTrue("no " + title + " in sight in the list of More options", entry != null && entry.isEnabled()
                && entry.getGlobalVisibleRect(new android.graphics.Rect()));
        int position = entries.getFirstVisiblePosition() + entries.indexOfChild(entry);
        entries.performItemClick(entry, position, entries.getItemIdAtPosition(position));
        host.settle(300);
    }

    /** The row of the list holding the view, or null. */
    private static View row(AdapterView<?> list, View view) {
        while (view != null && view.getParent() != list) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The bar's actions shown under the view that hold the menu entry (shown), or null. */
    private static android.support.v7.widget.ActionMenuView actions(View view, int itemId) {
        if (view instanceof android.support.v7.widget.ActionMenuView && view.isShown()
                && ((android.support.v7.widget.ActionMenuView) view).getMenu().findItem(itemId) != null
                && ((android.support.v7.widget.ActionMenuView) view).getMenu().findItem(itemId).isVisible()) {
            return (android.support.v7.widget.ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.support.v7.widget.ActionMenuView found = actions(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A long press on a control of the screen the user sees (shown, with a size). */
    public static void longPress(AppHost host, int id) {
        View control = host.top().findViewById(id);
        assertTrue("no control " + host.top().getResources().getResourceEntryName(id) + " to press", control != null && control.isShown()
                && control.getWidth() > 0 && control.getHeight() > 0 && control.isEnabled() && control.performLongClick());
        host.settle(300);
    }

    /** A long press on the row showing that text on the screen the user sees (it must be in sight). */
    public static void longPress(AppHost host, String text) {
        View shown = find(host.top().getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" to press", shown != null);
        while (!shown.isLongClickable() && shown.getParent() instanceof View) {
            shown = (View) shown.getParent();
        }
        assertTrue("\"" + text + "\" not in sight", shown.getGlobalVisibleRect(new android.graphics.Rect()) && shown.performLongClick());
        host.settle(300);
    }

    /** Taps the row or button showing that text in the dialog shown over the screen, once it shows. */
    static void choose(AppHost host, String text) {
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; System.currentTimeMillis() < end && (ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing() || find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) == null); ) {
            host.settle(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View shown = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" to choose", shown != null);
        while (!shown.hasOnClickListeners() && shown.getParent() instanceof View) {
            shown = (View) shown.getParent();
        }
        assertTrue("\"" + text + "\" not in sight", tap(host, shown));
    }

    /** The view showing that text under the root (list rows included), or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the screen's list that shows that text, as a user taps it. */
    public static void tapRow(AppHost host, Activity screen, String text) {
        tapRow(host, screen.getWindow().getDecorView(), text);
    }

    /** Taps the row of a list shown under the root (a screen's or a dialog's) that shows that text, as a user taps it. */
    public static void tapRow(AppHost host, View root, String text) {
        host.waitUntil(() -> rowList(root, text) != null, 10000, "a row showing " + text);
        AdapterView<?> list = rowList(root, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.settle(500);
                return;
            }
        }
        throw new AssertionError(text + " is not on the screen");
    }

    /** The row at that position of the list, once its user scrolled to it (it must be in sight). */
    public static View rowAt(AppHost host, AdapterView<?> list, int position) {
        list.setSelection(position); // the user scrolls to it
        host.settle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("the row " + position + " not in sight", row != null && row.getGlobalVisibleRect(new android.graphics.Rect()));
        return row;
    }

    /** Taps the tab with that title on the screen the user sees. */
    public static void tapTab(AppHost host, String title) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (find(strip.getChildAt(i), title) != null) {
                assertTrue("the tab " + title + " not in sight", tap(host, strip.getChildAt(i)));
                host.settle(500);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Opens the spinner's entries with a tap and taps the entry at that position in the list that drops down. */
    static void pick(AppHost host, android.widget.Spinner spinner, int position) {
        assertTrue("the spinner not in sight", tap(host, spinner));
        View dropped = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AdapterView<?> entries = (AdapterView<?>) (dropped instanceof AdapterView ? dropped : ((ViewGroup) dropped).getChildAt(0));
        // the list drops down in its frames: its entry shows once laid out
        View entry = entries.getChildAt(position - entries.getFirstVisiblePosition());
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; (entry == null || !entry.getGlobalVisibleRect(new android.graphics.Rect()))
                && System.currentTimeMillis() < end; entry = entries.getChildAt(position - entries.getFirstVisiblePosition())) {
            host.settle(100);
        }
        assertTrue("the entry not in sight", entry != null && entry.getGlobalVisibleRect(new android.graphics.Rect()));
        entries.performItemClick(entry, position, entries.getItemIdAtPosition(position));
        host.settle(300);
    }

    /** The list on the screen (not on a page swiped away) with a row showing that text. */
    private static AdapterView<?> rowList(View view, String text) {
        if (view instanceof AdapterView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()) && find(view, text) != null) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = rowList(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the screen shows that text where the user sees it (not scrolled or pushed out of sight). */
    static boolean inSight(Activity screen, String text) {
        View shown = find(screen.getWindow().getDecorView(), text);
        return shown != null && shown.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** Whether the screen shows that control clear of its bar: shown, its top on the screen at or below the bar's bottom. */
    public static boolean clearOfBar(Activity screen, int id) {
        View view = screen.findViewById(id), bar = screen.findViewById(R.id.top_toolbar);
        int[] at = new int[2], barAt = new int[2];
        view.getLocationOnScreen(at);
        bar.getLocationOnScreen(barAt);
        return view.isShown() && view.getHeight() > 0 && (!bar.isShown() || at[1] >= barAt[1] + bar.getHeight());
    }

    /** Whether the colour is near the one given (a JPEG's colours move a little). */
    public static boolean near(int colour, int to) {
        return Math.abs((colour >> 16 & 0xff) - (to >> 16 & 0xff)) + Math.abs((colour >> 8 & 0xff) - (to >> 8 & 0xff)) + Math.abs((colour & 0xff) - (to & 0xff)) < 8;
    }

    /** Whether a list on the screen has a row showing that text. */
    static boolean listShows(Activity screen, String text) {
        return listShows(screen.getWindow().getDecorView(), text);
    }

    private static boolean listShows(View view, String text) {
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (find(adapter.getView(i, null, (ViewGroup) view), text) != null) {
                    return true;
                }
            }
        } else if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
