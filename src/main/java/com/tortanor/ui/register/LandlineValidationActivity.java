/*
 * Drives the validation-code screen for whichever number is waiting, landline or mobile, as read
 * from the shared NumberValidationState held by the application. onCreate builds four single-digit
 * fields and wraps them in a CodeInputManager, then refreshUI labels the screen for the waiting
 * number, checking landline first. Each CodeTextWatcher moves focus forward once its field holds
 * one character and has the manager report the joined code to the activity, while onKeyUp moves
 * focus back on delete. When the code is accepted, onCPUBenchmarkDone marks the waiting number
 * valid and may open the confirm screen.
 */
package com.tortanor.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.NumberValidationState;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

/**
 * The actual landline activation controller.
 */
public class LandlineValidationActivity extends UserValidationActivity {
    @Nullable
    CodeInputManager mCodeView;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // buildUI runs first because it sets mCodeViewLayout, which sendActivationRequest reads,
        // and creates mCodeView.
        buildUI();
        refreshUI();
    }

    @Override
    protected void handleIntent(Intent intentToHandle) {
        // Empties and unfocuses every digit field, so a code typed for an earlier request is not
        // sent again for the new intent.
        if (mCodeView != null)
            mCodeView.clearCode();
        super.handleIntent(intentToHandle);
    }

    /**
     * Refresh view components to align with the current validation state.
     */
    private void refreshUI() {

        TextView txtRegisterInfo = (TextView) findViewById(R.id.registerInfoTextView);
        final Button btnNoCode = (Button) findViewById(R.id.btnNoCode);

        final NumberValidationState nvs = KandyApplication.getInstance().getWakeLockHolder().getNumberState();

        // Landline is tested first, so with both numbers unvalidated the screen shows the
        // call-based landline wording and hides the info text.
        if (nvs.isLandlineUnvalidated()) {
            txtRegisterInfo.setVisibility(View.GONE);
            btnNoCode.setText(getString(R.string.activation_no_code_by_call));
        } else if (nvs.isMobileUnvalidated()) {
            txtRegisterInfo.setVisibility(View.VISIBLE);
            btnNoCode.setText(getString(R.string.activation_no_code_by_sms));
        } else {
            // Neither number is waiting, so the views keep their layout defaults and the state is
            // only logged.
            LogManager.logger.error("LandlineValidationActivity refreshUI: this case is not supported " + nvs);
        }

    }

    private void buildUI() {
        mCodeViewLayout = (LinearLayout) findViewById(R.id.code_layout);
        EditText mEditCode1 = (EditText) findViewById(R.id.txtValidationCode_1);
        EditText mEditCode2 = (EditText) findViewById(R.id.txtValidationCode_2);
        EditText mEditCode3 = (EditText) findViewById(R.id.txtValidationCode_3);
        EditText mEditCode4 = (EditText) findViewById(R.id.txtValidationCode_4);
        mEditCode1.requestFocus();
        // List order sets the digit order used by getCode, by the forward focus moves and by the
        // backward moves in onKeyUp.
        ArrayList<EditText> codeViews = new ArrayList<EditText>();
        codeViews.add(mEditCode1);
        codeViews.add(mEditCode2);
        codeViews.add(mEditCode3);
        codeViews.add(mEditCode4);
        mCodeView = new CodeInputManager(codeViews, mActivateBtn);
        // The constructor already attached watchers; this second call replaces each one in place
        // through attachedWatchers, so each field keeps a single watcher from this manager.
        mCodeView.attachWatchers();
        // Pushes the current joined code, empty on a fresh screen, through
        // onValidationCodeAfterTextChanged once before any typing.
        mCodeView.onCodeChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the number that was waiting, landline first, so leaving drops the
        // unvalidated entry; the key still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final NumberValidationState validationState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
            if (validationState.isLandlineUnvalidated()) {
                validationState.clearLandlineNumber();
            } else if (validationState.isMobileUnvalidated()) {
                validationState.clearMobileNumber();
            } else {
                LogManager.logger.error("LandlineValidationActivity onKeyDown: this case is not supported " + validationState);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A validated code validates the number waiting for it, landline first; while the other number
     * is still missing, the confirm screen leads on to its registration.
     */
    @Override
    protected void onCPUBenchmarkDone() {
        super.onCPUBenchmarkDone();
        final NumberValidationState nvs = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
        // Only one number is marked valid per call; with both unvalidated, the landline goes first
        // and the mobile waits for a later code.
        if (nvs.isLandlineUnvalidated()) {
            nvs.setLandlineValid(true);
        } else if (nvs.isMobileUnvalidated()) {
            nvs.setMobileValid(true);
        }
        // Example: landline just validated while mobile was never validated gives isMobileValid
        // false, so the confirm screen opens; with both valid nothing opens here.
        if (!nvs.isLandlineValid() || !nvs.isMobileValid()) {
            openConfirmActivity();
        }
    }

    @Override
    protected void sendActivationRequest() {
        // A visible code layout means digits were typed, so the joined code is sent; otherwise the
        // superclass's own request path runs.
        if (mCodeViewLayout.getVisibility() == View.VISIBLE) {
            sendActivationRequest(mCodeView.getCode());
        } else {
            super.sendActivationRequest();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // When delete is released in an empty field other than the first, focus steps back
                // one field, e.g. from an empty third field to the second, so deleting can
                // continue leftwards.
                for (int i = 0; i < mCodeView.codeViews.size(); i++) {
                    EditText v = mCodeView.codeViews.get(i);
                    if (i > 0 && v.isFocused() && v.getText().length() == 0) {
                        mCodeView.codeViews.get(i - 1).requestFocus();
                    }
                }
                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     *
     *  Manages the code view input UI state.<Br>
     *<br>
     * Once each digit input is reported, we move to the next one on the view.<br>
     * Every change reports the whole code text to the activity.
     *
     */
    public final class CodeInputManager implements ValidationCodeListener {

        /**
         * The same list the activity built, kept by reference, so onKeyUp walks the very fields
         * managed here.
         */
        private ArrayList<EditText> codeViews;
        /**
         * Watcher i belongs to field i; keeping them lets attachWatchers remove the old watcher
         * before adding its replacement.
         */
        private final ArrayList<CodeTextWatcher> attachedWatchers = new ArrayList<CodeTextWatcher>();
        @NonNull
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (submitButton.isEnabled()) {
                        submitButton.performClick();
                        result = true;
                    }
                }
                return result;
            }
        };
        private Button submitButton;

        /**
         * @param codeList
         *            The whole code views.
         * @param submitBtn
         *            The button clicked on the keyboard "done" action.
         */
        public CodeInputManager(ArrayList<EditText> codeList, Button submitBtn) {
            super();
            this.codeViews = codeList;
            this.submitButton = submitBtn;
            attachWatchers();
        }

        /**
         * The current user code input from editText
         * @return the texts of all code views joined together
         */
        @NonNull
        public final String getCode() {
            String code = "";
            // Joins field texts in list order without separators; fields "1", "2", "" and "4" give
            // "124", so a blank field shortens the code instead of leaving a gap.
            for (int i = 0; i < codeViews.size(); i++) {
                code += codeViews.get(i).getText().toString();
            }
            return code;
        }

        public final void clearCode() {
            for (int i = 0; i < codeViews.size(); i++) {
                final EditText v = codeViews.get(i);
                // Each setText fires that field's watcher, so the activity is told of every step
                // down to an empty code.
                v.setText("");
                v.clearFocus();
            }
        }

        public final void attachWatchers() {
            // Setting up all the code views with the required text-watchers
            for (int i = 0; i < codeViews.size(); i++) {
                // getting current and neighbors
                final EditText prev = (i > 0 ? codeViews.get(i - 1) : null);
                final EditText curr = codeViews.get(i);
                final EditText next = (i < codeViews.size() - 1 ? codeViews.get(i + 1) : null);
                final CodeTextWatcher watcher = new CodeTextWatcher(prev, curr, next, this);
                if (i < attachedWatchers.size()) {
                    curr.removeTextChangedListener(attachedWatchers.get(i));
                    attachedWatchers.set(i, watcher);
                } else {
                    attachedWatchers.add(watcher);
                }
                curr.addTextChangedListener(watcher);
                curr.setOnEditorActionListener(editorActionListener);
            }
        }

        @Override
        public final void onCodeChanged() {
            onValidationCodeAfterTextChanged(getCode());
        }
    }

    /**
     * Gets the current text entry for the given {@code curr} code view<br>
     * and knows how to perform "auto focus movement"
     * from current view to the next one.
     *
     */
    public final class CodeTextWatcher implements TextWatcher {

        private EditText previousEditText;
        private EditText currentEditText;
        private EditText nextEditText;
        private ValidationCodeListener codeListener;

        public CodeTextWatcher(EditText prev, EditText curr, EditText next, ValidationCodeListener cl) {
            super();
            previousEditText = prev;
            currentEditText = curr;
            nextEditText = next;
            codeListener = cl;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            LogManager.logger.debug("LandlineValidationActivity.ValidationCodeTextWatcher:onTextChanged before=" + before
                    + " mPrevEditText is null?" + (previousEditText == null));
            // Only a field holding exactly one character advances focus; text of any other length,
            // such as empty after a delete, leaves focus in place.
            if (s.length() == 1) {
                if (nextEditText != null) {
                    nextEditText.requestFocus();
                }
            }
            // Fires on every change, deletions included, so the reported code stays current.
            codeListener.onCodeChanged();
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    }

    public interface ValidationCodeListener {
        public void onCodeChanged();
    }
}
