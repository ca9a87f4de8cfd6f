/*
 * Supplies the dialog queue with a custom dialog whose title is the stored message and whose two
 * optional buttons come from the constructor. The positive handler dismisses the attached dialog
 * and the negative handler cancels it, when a dialog was given.
 */
package com.talsatix;

import android.content.DialogInterface;
import android.support.annotation.Nullable;

/**
 * Dialog model backed by the provided message, buttons and dialog
 */

public final class DialogButtonsModel implements DialogQueue.DialogProvider {
    @Nullable
    DialogQueue.DialogButton positiveButton = null;
    @Nullable
    DialogQueue.DialogButton negativeButton = null;
    @Nullable
    DialogInterface dialog = null;
    String message;

    /**
     * Private, so every instance goes through the public constructor below, which also attaches
     * the dialog.
     */
    private DialogButtonsModel(String message, DialogQueue.DialogButton positiveButton, DialogQueue.DialogButton negativeButton) {
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    /**
     * @param message        Main text of dialog message
     * @param positiveButton Info for positive button
     * @param negativeButton Info for negative button
     * @param dialog         Associated dialog used for dismiss / cancel
     */
    public DialogButtonsModel(String message, DialogQueue.DialogButton positiveButton, DialogQueue.DialogButton negativeButton, DialogInterface dialog) {
        this(message, positiveButton, negativeButton);
        this.dialog = dialog;
    }

    @Nullable
    @Override
    public final DialogQueue.CustomDialog getDialog() {
        // Each call builds a new anonymous dialog, but it reads the model's fields live, so later
        // changes to message or buttons show in dialogs already returned.
        return new DialogQueue.CustomDialog() {
            @Override
            public final String getTitle() {
                return message;
            }

            @Override
            @Nullable
            public final DialogQueue.DialogButton getPositiveButton() {
                return positiveButton;
            }

            @Override
            @Nullable
            public final DialogQueue.DialogButton getNegativeButton() {
                return negativeButton;
            }

            @Override
            public final void onPositive() {
                // Without an attached dialog, both handlers do nothing.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public final void onNegative() {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        };
    }
}
