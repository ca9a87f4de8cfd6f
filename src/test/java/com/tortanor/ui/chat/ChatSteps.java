package com.tortanor.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.app.Dialog;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

/** The steps the messaging job tests share: what a user sees on a screen, and taps on it. */
final class ChatSteps {

    private ChatSteps() {
    }

    /** A contact in the phone's address book (before the app runs, as its user has it). */
    static void phoneContact(String name, String number) throws Exception {
        com.tortanor.call.CallSteps.phoneContact(name, number);
    }

    /** From the side menu's messages, opens the conversation whose row shows the text. */
    static com.tortanor.ui.TimeLineActivity openConversation(AppHost host, String text) {
        sideMenu(host, R.string.navigation_messages);
        waitForText(host, text);
        tap(host, text);
        return host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
    }

    /** The signed-in user's full id. */
    static String me() {
        return KandyApplication.getInstance().getUsername();
    }

    /** Opens the side menu of the screen in front as its user does (CallSteps.openMenu), and taps the entry. */
    static void sideMenu(AppHost host, int entry) {
        Activity screen = host.top();
        View shown = find(com.tortanor.call.CallSteps.openMenu(host), screen.getString(entry));
        if (shown == null) {
            throw new AssertionError(screen.getClass().getSimpleName() + "'s side menu shows no " + screen.getString(entry));
        }
        tapView(host, shown);
        host.settle(800);
    }

    /** The screen the app shows once the activity of that type is in front. */
    static <T extends Activity> T open(AppHost host, Intent intent, Class<T> type) {
        host.top().startActivity(intent);
        host.settle(800);
        return host.waitFor(type, 5000);
    }

    /** Waits, running the app, until the screen in front shows the text (its lists scrolled to their end, as the user does). */
    static void waitForText(AppHost host, String text) {
        host.waitUntil(() -> {
            View root = host.top().getWindow().getDecorView();
            if (find(root, text) != null) {
                return true;
            }
            scrollToEnd(root);
            return false;
        }, 15000, "'" + text + "' on screen");
    }

    private static void scrollToEnd(View view) {
        if (view instanceof android.widget.ListView && view.isShown()) {
            android.widget.ListView list = (android.widget.ListView) view;
            list.setSelection(list.getCount() - 1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Waits, running the app, until the value is there (an assertion error is thrown as it is). */
    static <T> T waitFor(AppHost host, String what, Supplier<T> value) {
        Object[] got = new Object[1];
        host.waitUntil(() -> (got[0] = value.get()) != null, 15000, what);
        @SuppressWarnings("unchecked") T v = (T) got[0];
        return v;
    }

    /** Whether the screen in front shows the text (in any text on it, list rows included). */
    static boolean shows(AppHost host, String text) {
        return find(host.top().getWindow().getDecorView(), text) != null;
    }

    /** Taps what shows the text: the row or button holding it. */
    static void tap(AppHost host, String text) {
        View view = find(host.top().getWindow().getDecorView(), text);
        if (view == null) {
            // not in sight: the user scrolls the lists down to it
            scrollToEnd(host.top().getWindow().getDecorView());
            host.settle(300);
            view = find(host.top().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("nothing shows '" + text + "' on " + host.top().getClass().getSimpleName());
        }
        tapView(host, view);
        host.settle(800);
    }

    /** Taps the view, or the nearest one holding it that takes taps; what is tapped must be shown, with a size. */
    static void tapView(AppHost host, View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof RecyclerView)) {
                if (!(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0)) {
                    throw new AssertionError("the row of " + view + " is not in sight");
                }
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                if (!com.tortanor.call.CallSteps.tap(host, v)) {
                    throw new AssertionError(v + " is not in sight");
                }
                return;
            }
        }
        throw new AssertionError("nothing takes a tap on " + view);
    }

    /** How many texts on the screen in front are exactly the text. */
    static int count(AppHost host, String text) {
        return count(host.top().getWindow().getDecorView(), text);
    }

    private static int count(View view, String text) {
        int n = view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? 1 : 0;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return n;
    }

    /** How many views with that id show in the view. */
    static int count(View view, int id) {
        int n = view.isShown() && view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return n;
    }

    /** The list row of the screen in front that shows the text. */
    static View rowOf(AppHost host, String text) {
        View v = find(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the entry of the options menu on the bar of the screen in front. */
    static void menu(AppHost host, int item) {
        com.tortanor.call.CallSteps.menuEntry(host, item);
        host.settle(800);
    }

    /** The drawable of the delivery mark on the chat row showing the text; 0 when it shows none. */
    static int statusOf(AppHost host, String text) {
        for (View v = find(host.top().getWindow().getDecorView(), text); v != null;
             v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            android.widget.ImageView mark = (android.widget.ImageView) v.findViewById(R.id.text_timeline_msg_status_indicator);
            if (mark != null) {
                return mark.isShown() && mark.getDrawable() != null
                        ? org.robolectric.Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
            }
        }
        return 0;
    }

    /** Taps the entry of the dialog in front that shows the text. */
    static void chooseInDialog(AppHost host, String text) {
        View entry = find(dialog().getWindow().getDecorView(), text);
        if (entry == null) {
            throw new AssertionError("the dialog shows no '" + text + "'");
        }
        tapView(host, entry);
        host.settle(800);
    }

    /** Types the text into the field of the dialog in front. */
    static void typeInDialog(AppHost host, int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog in front. */
    static void tapDialogButton(AppHost host, int which) {
        Dialog d = dialog();
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        if (!button.isEnabled()) {
            throw new AssertionError("the dialog's button is disabled");
        }
        com.tortanor.ui.register.OnboardingSteps.tap(host, button); // once laid out (a dialog just up takes a frame)
        host.settle(800);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog shows");
        }
        return d;
    }

    /** A tap on a view that takes touches (a press and a release) rather than clicks; the view must be shown. */
    static void touch(View view) {
        com.tortanor.ui.register.OnboardingSteps.assertShown(view);
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Types the text into the field. */
    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Types a message and taps Send on the chat screen. */
    static void send(AppHost host, String text) {
        type(host.top(), R.id.etChatSend, text);
        com.tortanor.call.CallSteps.tap(host, R.id.btnChatSend);
        host.settle(800);
    }

    /** The visible view showing the text, lists' rows (laid out) included; null if none does. */
    static View find(View view, String text) {
        return find(view, text, null);
    }

    /** The visible view showing the text or, when text is null, labelled with the description. */
    static View find(View view, String text, String description) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text != null && view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (description != null && description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
