/*
 * Holds dialog providers and shows them through an activity in first-in, first-out order. Showing
 * stops at the first dialog the activity refuses, and that provider goes back to the tail, not the
 * head. Showing a screen discards all queued dialogs.
 */
package com.talsatix;

import android.app.Activity;

import com.tortanor.ui.BaseKandyActivity;

import java.util.LinkedList;

public final class DialogQueue extends BaseActivity {
    private final LinkedList<DialogProvider> pendingDialogs = new LinkedList<>();

    public final synchronized void showPendingDialogs(Activity activity) {
        for (DialogProvider provider = pendingDialogs.poll(); provider != null; provider = pendingDialogs.poll()) {
            CustomDialog dialog = provider.getDialog();

            // Assumes the activity is a BaseKandyActivity; a false result means the dialog was not
            // shown.
            if (!((BaseKandyActivity) activity).showCustomDialog(dialog)) {
                pendingDialogs.offer(provider);
                return;
            }
        }
    }

    @Override
    public final synchronized void onScreenShown() {
        super.onScreenShown();
        // empty the queue
        pendingDialogs.clear();
    }

    public interface DialogProvider {
        CustomDialog getDialog();
    }

    public interface CustomDialog {
        String getTitle();

        DialogButton getPositiveButton();

        DialogButton getNegativeButton();

        void onPositive();

        void onNegative();
    }

    public interface DialogButton {
        int getId();

        void dismiss();
    }
}
