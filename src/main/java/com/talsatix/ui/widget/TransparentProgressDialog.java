/*
 * Builds a dialog in a transparent theme from a layout with an optional title and message, then
 * shows it. Three static entry points differ only in title and cancelability. buildDialog does all
 * the work: it sets the cancel behaviour, fills the text views and shows the dialog only while the
 * activity is not finishing. It returns the dialog whether or not it was shown.
 */
package com.talsatix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.log.LogManager;

public final class TransparentProgressDialog extends Dialog {

    /**
     * The constructor is private, so instances come only from the static factories.
     */
    private TransparentProgressDialog(@NonNull Context context) {
	super(context, R.style.TransparentDialog);
    }

    public static @NonNull TransparentProgressDialog showWithTitle(@NonNull Context context, CharSequence title, CharSequence message) {
        return buildDialog(context, title, message, true);
    }


    /**
     * Back presses and outside touches are both disabled, so the caller must dismiss this dialog
     * itself.
     */
    public static@NonNull TransparentProgressDialog showNonCancelable(@NonNull Context context, CharSequence message) {
        return buildDialog(context, null, message, false);
    }

    private static @NonNull TransparentProgressDialog buildDialog(@NonNull Context context, @Nullable CharSequence title, @Nullable CharSequence message, boolean isCancelable) {
        TransparentProgressDialog pdialog = new TransparentProgressDialog(context);
        pdialog.setCancelable(isCancelable);
        pdialog.setCanceledOnTouchOutside(isCancelable);
        pdialog.setOnCancelListener(null);
        pdialog.setContentView(R.layout.transparent_progress_dialog);

        if (title != null) {
            TextView txt = (TextView) pdialog.findViewById(R.id.txtTitle);
            txt.setText(title);
        }
        if (message != null) {
            TextView txt = (TextView) pdialog.findViewById(R.id.txtMessage);
            txt.setText(message);
        }
        try {
            // The context must be an Activity; any other context throws a ClassCastException,
            // which is not caught here.
            if (!((Activity) context).isFinishing() && !pdialog.isShowing()) {
                pdialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            LogManager.logger.log("TransparentProgressDialog:show not shoiwng dialog because " + e);
        }

        return pdialog;
    }


    public static @NonNull TransparentProgressDialog showMessage(@NonNull Context context, CharSequence message) {
        return buildDialog(context, null, message, true);
    }
}
