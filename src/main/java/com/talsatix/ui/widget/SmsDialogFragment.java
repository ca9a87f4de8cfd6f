/*
 * Dialog that shows a saved SMS text and lets the user send it, decline it, or edit it first. The
 * text is read from the app's start preferences under a key passed in the arguments, with a string
 * resource as fallback. The fragment flips between a read-only view and an edit view within one
 * inflated layout, and the negative and neutral buttons change meaning with that mode. Results go
 * to a single static listener shared by all instances, which is cleared once it fires, so a
 * listener set with setCallback is notified at most once.
 */
package com.talsatix.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.MessageSymbolCounterView;

/**
 * Sms dialog fragment
 */
public class SmsDialogFragment extends DialogFragment {

    private View contentView;
    private AlertDialog dialog;

    /**
     * Argument bundle keys for the title resource, the default message resource and the preference
     * key.
     */
    private final String titleArgKey = "TITLE_FROM_ARGS";
    private final String messageArgKey = "MESSAGE_FROM_ARGS";
    private final String defaultMessageArgKey = "KEY_DEFAULT_MESSAGE_FROM_ARGS";

    private int titleRes, defaultMessageRes;
    /**
     * originalMessage is the last committed text; currentMessage follows the edit box and is what
     * getMessage returns.
     */
    @Nullable private String originalMessage, currentMessage, messageKey;
    private boolean editing = false;
    /**
     * Static, so it outlives the fragment and is shared by every instance.
     */
    @Nullable private static BaseAlertDialogFragment.DialogActionListener callback;

    public SmsDialogFragment() {
        super();
        // An empty bundle is set so getArguments does not return null in onCreateDialog.
        setArguments(new Bundle());
    }

    /**
     * Lets listeners implement only onPositive and onNegative; the neutral button is handled
     * inside the dialog, so its callback is a fixed no-op.
     */
    public abstract static class DefaultCallback implements BaseAlertDialogFragment.DialogActionListener {
        @Override
        public final void onNeutral() {}
    }

    @Nullable
    public static String getSavedMessage(String successSmsKey, @StringRes int defaultRes) {
        Context appContext = KandyApplication.getInstance().getAppContext();
        // Falls back to the resource text when nothing is saved under the key.
        return KandyApplication.getInstance().getStartPreferences().getString(successSmsKey, appContext.getString(defaultRes));
    }

    public static void setCallback(BaseAlertDialogFragment.DialogActionListener callback) {
        SmsDialogFragment.callback = callback;
    }

    @Nullable
    public final String getMessage() {
        return currentMessage;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Missing entries give -1.
        int title = args.getInt(titleArgKey, -1);
        int message = args.getInt(messageArgKey, -1);
        messageKey = args.getString(defaultMessageArgKey);

        this.titleRes = title;
        this.defaultMessageRes = message;

        // Both copies start equal, so cancelling an edit before pressing Done returns to the saved
        // text.
        originalMessage = currentMessage = getSavedMessage(messageKey, defaultMessageRes);

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.call_sms_edit_text_layout, null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setView(contentView);
        dlgBuilder.setTitle(titleRes);
        dlgBuilder.setPositiveButton(R.string.dialog_button_msg_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This goes through the builder's listener, so the dialog also dismisses itself
                // after the callback.
                if(callback != null) {
                    callback.onPositive();
                    callback = null;
                }
            }
        });
        dlgBuilder.setNegativeButton(R.string.dialog_button_do_not_send, null);
        dlgBuilder.setNeutralButton(R.string.dialog_button_msg_edit, null);
        dialog = dlgBuilder.create();
        // The negative and neutral buttons get their own listeners once the dialog is shown, which
        // stops AlertDialog from closing the dialog when they are pressed. The buttons are only
        // available after showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode this button reads Cancel: it drops the edit and re-enables
                        // Send, which the counter may have disabled. setButtonLabel only
                        // re-enables the neutral and negative buttons.
                        if (editing) {
                            currentMessage = originalMessage;
                            editing = false;
                            showMessageView();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            if(callback != null) {
                                callback.onNegative();
                                callback = null;
                            }
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing Done to leave edit mode commits the edited text as the new
                        // original; Done can only be pressed while the counter leaves it enabled.
                        editing = !editing;
                        if (editing) {
                            showEditView();
                        } else {
                            originalMessage = currentMessage;
                            showMessageView();
                        }
                    }
                });
            }
        });

        // If the same fragment instance builds a new dialog, editing keeps its value, so an edit
        // in progress reopens in edit mode.
        if (editing)
            showEditView();
        else
            showMessageView();

        return dialog;
    }

    private void showMessageView() {
        contentView.findViewById(R.id.sms_edit_text_linear_layout).setVisibility(View.GONE);
        EditText editText = (EditText) contentView.findViewById(R.id.sms_edit_text);

        TextView messageTextView = (TextView) contentView.findViewById(R.id.sms_message_text_view);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(currentMessage);
        // Copies the edit box's text colours so both views look the same.
        messageTextView.setTextColor(editText.getTextColors());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        setButtonLabel(AlertDialog.BUTTON_NEUTRAL, R.string.dialog_button_msg_edit);
        setButtonLabel(AlertDialog.BUTTON_NEGATIVE, R.string.dialog_button_do_not_send);
    }

    private void showEditView() {
        contentView.findViewById(R.id.sms_message_text_view).setVisibility(View.GONE);
        contentView.findViewById(R.id.sms_edit_text_linear_layout).setVisibility(View.VISIBLE);
        final EditText editText = (EditText) contentView.findViewById(R.id.sms_edit_text);

        MessageSymbolCounterView counterView = (MessageSymbolCounterView) contentView.findViewById(R.id.sms_message_symbol_counter_view);
        counterView.setCounterListener(new MessageSymbolCounterView.SymbolCountListener() {
            @Override
            public void onCountChanged(int count, int maxCount) {
                currentMessage = editText.getText().toString();

                // Example: with maxCount 160, either 161 symbols or an empty text disables Send
                // and Done.
                boolean enableButtons = !(count > maxCount) && !TextUtils.isEmpty(currentMessage);

                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button doneButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (okButton != null)
                    okButton.setEnabled(enableButtons);
                if (doneButton != null)
                    doneButton.setEnabled(enableButtons);

                // Caps further typing at maxCount.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
            }

            @Override
            public void addTextWatcher(TextWatcher watcher) {
                editText.addTextChangedListener(watcher);
            }
        });

        // Fills the edit box with the current text each time edit mode opens.
        editText.setText(currentMessage);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        setButtonLabel(AlertDialog.BUTTON_NEUTRAL, R.string.done_label);
        setButtonLabel(AlertDialog.BUTTON_NEGATIVE, R.string.cancel_label);
    }

    private void setButtonLabel(int button, int resId) {
        // getButton can return null before the dialog is shown, which is the case for the first
        // call from onCreateDialog.
        Button btn = dialog.getButton(button);
        if (btn != null) {
            btn.setText(resId);
            // Also re-enables the button, undoing any disable applied by the counter listener.
            btn.setEnabled(true);
        }
    }
}
