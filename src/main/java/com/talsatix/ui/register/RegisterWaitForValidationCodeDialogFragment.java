package com.talsatix.ui.register;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * The spinner shown while the registration waits for the validation code (by SMS or by call).
 * Title and message are string resources kept in the arguments, so the dialog survives
 * recreation.
 */
public class RegisterWaitForValidationCodeDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    public RegisterWaitForValidationCodeDialogFragment() {
        setArguments(new Bundle());
    }

    public RegisterWaitForValidationCodeDialogFragment(int titleRes, int messageRes) {
        this();
        getArguments().putInt(TITLE, titleRes);
        getArguments().putInt(MESSAGE, messageRes);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        if (args.getInt(TITLE) != 0) {
            dialog.setTitle(args.getInt(TITLE));
        }
        if (args.getInt(MESSAGE) != 0) {
            dialog.setMessage(getString(args.getInt(MESSAGE)));
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
