/*
 * Shows a confirmation step whose title, image and secondary button depend on the app-wide
 * NumberValidationState: which of the mobile and landline numbers are valid, whether an automatic
 * set exists, and whether the device has telephony. Registration details come from the launching
 * intent. Continue, and the secondary button in some states, closes this screen and starts the
 * activity chosen by getRegisterClass, forwarding only the device fields. Back goes to the home
 * screen, and dialogs are built through DialogFactory.
 */
package com.tortanor.ui.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.NumberValidationState;
import com.talsatix.R;
import com.talsatix.dialog.DialogFactory;
import com.talsatix.log.LogManager;

public class ConfirmRegistrationActivity extends BaseUserAutomaticValidating {

    public static final int DIALOG_FINISH_REGISTRATION = 5000;

    @Nullable
    private TextView mConfirmTitle;

    @Nullable
    private TextView mConfirmBottomText;

    @Nullable
    private ImageView mConfirmImage;

    @Nullable
    private Button mContinueBtn;

    @Nullable
    private Button mBootomOtherActionButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_confirmation_screen);

        handleIntent(getIntent());

        buildUI();

        refreshUI();
    }

    private void handleIntent(@Nullable final Intent intent) {
        // Extras are read only when the phone-number extra exists; mDeviceId, mDeviceName and
        // mCreateDate are later forwarded by openRegisterActivity.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("USER_PHONE_NMBER") != null) {
            mUserId = intent.getExtras().getString("USER_ID");
            mUserPhoneNumber = intent.getExtras().getString("USER_PHONE_NMBER");
            mCountryPrefixCode = intent.getExtras().getString("COUNTRY_CODE");
            mCountryTwoLetersCode = intent.getExtras().getString("COUNTRY_TWO_LETTER_CODE");
            mDeviceId = intent.getExtras().getString("DEVICE_ID");
            mDeviceName = intent.getExtras().getString("DEVICE_NAME");
            mCreateDate = intent.getExtras().getLong("CREATE_DATE");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //
        // handle back button
        //
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // user wants to go to home screen
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            // Back starts the home screen instead of returning to the previous screen; returning
            // true keeps the default handling from finishing this activity.
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return true;
        }
        //
        // Call super class handling for the key
        //
        return super.onKeyDown(keyCode, event);
    }

    private void buildUI() {
        mConfirmTitle = (TextView) findViewById(R.id.confirmationTitle);
        mConfirmBottomText = (TextView) findViewById(R.id.bottom_text_view);
        mConfirmImage = (ImageView) findViewById(R.id.confirmationImage);
        mContinueBtn = (Button) findViewById(R.id.confirmationButton);
        mBootomOtherActionButton = (Button) findViewById(R.id.bootom_other_action_button);
        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });
        mBootomOtherActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts while an automatically set number exists and the mobile is valid, or as the
                // landline-only skip button. An automatic set is cleared before continuing.
                final NumberValidationState registrationState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
                if (registrationState.getAutomaticSet() != null && registrationState.isMobileValid()) {
                    registrationState.clearAutomaticSet();
                    onContinueClick();
                } else if (registrationState.isLandlineValid() && !registrationState.isMobileValid()
                        && !KandyApplication.getInstance().hasTelephony()) {
                    onContinueClick();
                }
            }
        });
    }

    private void refreshUI() {
        final NumberValidationState registrationState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();

        String titleText = getString(R.string.confirm_finish_registretion_title);
        // Both optional views start hidden, and only the branches that need them make them visible
        // again.
        mBootomOtherActionButton.setVisibility(View.GONE);
        mConfirmBottomText.setVisibility(View.GONE);
        //
        // Check mobile and landline number and determain what is missing
        //
        if (registrationState.getAutomaticSet() != null
                && registrationState.isMobileValid() && !registrationState.isLandlineValid()) {
            // With an automatic set and only the mobile number valid, the bottom text shows the
            // associated landline label, a space, and the getAutomaticSet() value. The secondary
            // button becomes the landline change button.
            titleText = getString(R.string.confirm_finish_registretion_title);
            mConfirmImage.setImageResource(R.drawable.register_mobile_confirm);
            mBootomOtherActionButton.setText(R.string.confirm_landline_change_button);
            mBootomOtherActionButton.setVisibility(View.VISIBLE);
            mConfirmBottomText.setText(getString(R.string.confirm_associated_landline)+ " " + registrationState.getAutomaticSet());
            mConfirmBottomText.setVisibility(View.VISIBLE);

        } else {
            // Both numbers valid: the default finish title is kept and the combined image is
            // shown.
            if (registrationState.isLandlineValid() && registrationState.isMobileValid()) {
                titleText = getString(R.string.confirm_finish_registretion_title);
                mConfirmImage.setImageResource(R.drawable.register_landline_mobile_confirm);
            } else {
                // Landline only. On a device without telephony, the skip button is also shown;
                // this matches the second condition in the secondary button's listener.
                if (registrationState.isLandlineValid()) {
                    titleText = getString(R.string.confirm_landline_title);
                    mConfirmImage.setImageResource(R.drawable.register_landline_confirm_start_mobile);
                    if (!KandyApplication.getInstance().hasTelephony()) {
                        titleText = getString(R.string.confirm_landline_title_option_to_register_with_mobile);
                        mBootomOtherActionButton.setText(R.string.confirm_landline_skip_button);
                        mBootomOtherActionButton.setVisibility(View.VISIBLE);
                    }
                } else if (registrationState.isMobileValid()) {
                    // Mobile only: the title asks for the landline step and no secondary button is
                    // shown.
                    titleText = getString(R.string.confirm_mobile_title);
                    mConfirmImage.setImageResource(R.drawable.register_mobile_confirm_start_landline);
                } else {
                    // Neither number valid: the case is only logged, and the default title with
                    // the layout's default image stays.
                    LogManager.logger.error("ConfirmRegistrationActivity refreshUI: this case is not supported "
                            + registrationState);
                }
            }
        }
        //
        // Set the correct title
        //
        mConfirmTitle.setText(titleText);
    }

    protected void onContinueClick() {
        KandyApplication.getInstance().getWakeLockHolder();
        openRegisterActivity();
    }

    protected void openRegisterActivity() {
        // The screen finishes before the next one starts. NEW_TASK together with CLEAR_TOP removes
        // any copy of the target left above it in the task.
        finish();

        Intent intent = new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
        // User and country extras are sent as empty strings, while the device fields and creation
        // date carry over from this screen.
        intent.putExtra("USER_ID", "");
        intent.putExtra("USER_PHONE_NMBER", "");
        intent.putExtra("COUNTRY_CODE", "");
        intent.putExtra("COUNTRY_TWO_LETTER_CODE", "");
        intent.putExtra("DEVICE_ID", mDeviceId);
        intent.putExtra("DEVICE_NAME", mDeviceName);
        intent.putExtra("CREATE_DATE", mCreateDate);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setIntentProperties(intent);
        startActivity(intent);
    }

    @Nullable
    @Override
    protected Dialog onCreateDialog(int id) {
        LogManager.logger.info("ConfirmRegistrationActivity onCreateDialog id = " + id);
        Dialog dialog = DialogFactory.createDialog(id, this);
        // Ids that DialogFactory does not build fall back to the framework's default handling.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

}
