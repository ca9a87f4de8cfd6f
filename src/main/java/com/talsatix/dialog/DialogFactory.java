package com.talsatix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.R;

/**
 * The notice dialogs that several screens show under the same ids (server did not answer, server
 * unavailable, secure connection failed, registration finished). Screens ask it in
 * onCreateDialog before their own handling.
 */
public final class DialogFactory {

    public static final int DIALOG_SERVER_TIMEOUT = 408;
    public static final int DIALOG_SERVER_UNAVAILABLE = 1031;
    public static final int DIALOG_FINISH_REGISTRATION = 5000;
    public static final int DIALOG_CERTIFICATE_ERROR = 6410;

    private DialogFactory() {
    }

    /**
     * @return the dialog for the id, or null for an id this factory does not build
     */
    @Nullable
    public static Dialog createDialog(final int id, @NonNull final Activity activity) {
        switch (id) {
            case DIALOG_SERVER_TIMEOUT:
                return createNotice(activity, id, activity.getString(R.string.the_server_did_not_reponed),
                        activity.getString(R.string.please_try_again));
            case DIALOG_SERVER_UNAVAILABLE:
                return createNotice(activity, id, activity.getString(R.string.validation_server_unavailable_title),
                        activity.getString(R.string.validation_server_unavailable_message));
            case DIALOG_CERTIFICATE_ERROR:
                return createNotice(activity, id, activity.getString(R.string.failed_certificate_error_title),
                        activity.getString(R.string.failed_certificate_error_message, ""));
            case DIALOG_FINISH_REGISTRATION:
                return createNotice(activity, id, activity.getString(R.string.confirm_finish_registretion_title), null);
            default:
                return null;
        }
    }

    /** An alert with an OK button that removes the dialog, so the next show builds it afresh. */
    private static Dialog createNotice(@NonNull final Activity activity, final int id, String title, @Nullable String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(activity.getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.removeDialog(id);
            }
        });
        return builder.create();
    }
}
