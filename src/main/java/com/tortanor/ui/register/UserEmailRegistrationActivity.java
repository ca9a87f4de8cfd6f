/*
 * Runs the email variant of user registration. onCreate switches the shared input field to an
 * email keyboard, and shouldEnableContinueButton trims the typed text into mUserEmail and checks
 * it against EMAIL_ADDRESS_PATTERN. sendRegistrationRequest then submits that stored address
 * through the signup API, with a spinner held in mProgressDialog that each outcome dismisses. On
 * success the returned details fill the inherited user fields, go into the start preferences and
 * the presence store, and SMS validation begins. On failure the response code picks the error
 * dialog, and onNewIntent refills the field from a "USER_EMAIL" extra.
 */
package com.tortanor.ui.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixroto.kandy.api.call.UserDetailsListener;
import com.ixroto.kandy.api.call.ValidationChannel;
import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.events.UserDetails;
import com.talsatix.DebugCommands;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.regex.Pattern;

public class UserEmailRegistrationActivity extends BaseUserRegistrationActivity {

	public static final int IS_AFTER_VALIDATION_SCREEN = 210282;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Nullable
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared registration layout asks for a phone number; this screen takes an address.
		if (mUserIdEditText != null) {
			mUserIdEditText.setHint(R.string.register_email_hint);
			mUserIdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		// The action bar stays visible only when the registration_show_action_bar flag is set.
		if (!FeatureConfig.getBoolean("registration_show_action_bar")) {
			this.getSupportActionBar().hide();
		}

	}
	@Override
	public boolean shouldEnableContinueButton() {
	
		mUserEmail = mUserIdEditText.getText().toString().trim();
		return isValidEmailAddress(mUserEmail);
	}
	@Override
	protected void sendRegistrationRequest() {
		KandyApplication.getInstance().getInCallManager();
		// A debug command typed into the field stops here, before any dialog is shown or any
		// request is sent.
		if (DebugCommands.isDebugCommand(mUserEmail)) {
			LogManager.logger.debug("sendRegistrationRequest activated cheat mode");
			return;
		}

		mValidationCodeMethoud = VerificationMethods.VerificationMethod.SMS;

		// A NullPointerException during the network check is only logged, and registration then
		// continues as if a network were present.
		try {
			String key = "featureEnable_wifiOnlyOnRegistration";
			if (showNoNetworkDialogIfNeeded(key)) {
				// no network connection discovered
				return;
			}
		} catch (NullPointerException e) {
			LogManager.logger
					.debug("sendRegistrationRequest failed to check internent state");
		}

		// The spinner is shown before the branch below, so the success path, the failure path and
		// the else branch must each dismiss it.
		showEmailProgressDialog();
		if (!TextUtils.isEmpty(mUserEmail) || shouldEnableContinueButton()) {

			// The call takes the address and a listener: one callback receives UserDetails, and
			// the other receives a response code and error text.
			KandySdk.getSignup().a(mUserEmail,
					new UserDetailsListener() {

						@Override
						public void a(
								@NonNull UserDetails userDetails) {
							LogManager.logger
									.debug("getUserDetails:: onRequestSuccess = "
											+ userDetails.c());

							dismissEmailProgressDialog();
							// Three values from the returned details go into the inherited fields,
							// and two of them are also saved under the start-preferences keys with
							// a synchronous commit.
							mUserId = userDetails.f();
							mUserVirtualPhoneNumber = userDetails.g();
							mCountryTwoLetersCode = userDetails.h();
							SharedPreferences preferences = KandyApplication
									.getInstance().getStartPreferences();
							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putString(
									"COUNTRY_TWO_LETTER_CODE",
									mCountryTwoLetersCode);
							editor.putString(
									"USER_VIRTUAL_PHONE_NUMBER",
									userDetails.g());
							editor.commit();

							// The presence store is reset before the validation listener, user id
							// and virtual number are set on it, and only then does signup start on
							// the SMS channel.
							showWaitForValidationCodeDialog(VerificationMethods.VerificationMethod.SMS);

							KandyApplication.getInstance();
							KandyApplication.getPresenceStore()
									.reset();
							KandyApplication.getInstance();
							KandyApplication.getPresenceStore()
									.setValidationListener(mValidationListener);
							KandyApplication.getInstance();
							KandyApplication.getPresenceStore()
									.setUserId(mUserId);
							KandyApplication.getInstance();
							KandyApplication.getPresenceStore()
									.setVirtualPhoneNumber(mUserVirtualPhoneNumber);
							signup(ValidationChannel.SMS);

						}

						@Override
						public void a(final int responseCode,
								final String error) {
							// Posted to the UI thread because this branch dismisses and shows
							// dialogs.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LogManager.logger
											.debug("getUserDetails:: onRequestFailed responseCode = "
													+ responseCode
													+ " error = " + error);

									dismissEmailProgressDialog();
									// Clearing the stored address and number means the next
									// attempt has to recompute them from the field.
									mUserEmail = null;
									mUserVirtualPhoneNumber = null;
									switch (responseCode) {
									// Codes 2002 and 5016 show the invalid-address dialog, 6410
									// drops the network connection and shows the no-network
									// dialog, and any other code shows the retryable network-error
									// dialog.
									case 2002:
									case 5016:
										// The isFinishing check keeps a fragment dialog from being
										// shown on an activity that is closing.
										if (!isFinishing()) {
											showEmailErrorDialog();
										}
										break;
									case 6410:
										KandyApplication.getInstance()
												.getConnectionManager()
												.disconnectNetwork();
										showNoNetworkDialogIfNeeded();

										break;
									default:
										if (!isFinishing()) {
											showNetworkErrorDialog();
										}
										break;
									}

								}
							});

						}
						
						
					});
		} else {
			dismissEmailProgressDialog();
			// When the address is empty and fails the pattern, the continue button is turned off
			// and the invalid-address dialog is shown without sending anything.
			mBtnContinue.setEnabled(false);
			showEmailErrorDialog();
			return;
		}

	}
	@Override
	protected void onNewIntent(@NonNull Intent intent) {
		super.onNewIntent(intent);

		// A valid "USER_EMAIL" extra refills the field with the cursor at its end and switches the
		// domain label to its re-check text; otherwise the field is cleared and the default text
		// is restored.
		String user = intent.getStringExtra("USER_EMAIL");
		TextView txtDomain = (TextView) findViewById(R.id.register_domain_name);

		if (!TextUtils.isEmpty(user)
				&& isValidEmailAddress(user)) {
			mUserIdEditText.setText(user);
			mUserIdEditText.setSelection(mUserIdEditText.getText().length());
			txtDomain.setText(R.string.user_no_code_recheck_number);
		} else {
			mUserIdEditText.setText("");
			txtDomain.setText(R.string.resgister_domain_default_text);
		}
	}

	private boolean isValidEmailAddress(@NonNull String email) {
		java.util.regex.Matcher m = EMAIL_ADDRESS_PATTERN.matcher(email);
		return m.matches();
	}

	/**
	 * A new dialog replaces any earlier reference, and because it is not cancelable only
	 * dismissEmailProgressDialog removes it.
	 */
	private void showEmailProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.check_email_dialog);
		String message = getString(R.string.please_wait);

		mProgressDialog.setMessage(message);

		mProgressDialog.setCancelable(false);

		mProgressDialog.show();
	}

	protected void dismissEmailProgressDialog() {

		LogManager.logger
				.verbose("UserEmailRegistrationActivity::dismissEmailProgressDialog"
						+ mProgressDialog);
		// Setting the field to null after dismissing makes a second call a no-op, and an
		// IllegalStateException from dismiss is only logged.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();

			} catch (IllegalStateException e) {
				LogManager.logger
						.verbose("UserEmailRegistrationAc:dismissEmailProgressDialog: mProgressDialog.dismiss() e = "
								+ e);

			}
			try {
				mProgressDialog = null;
			} catch (IllegalStateException e) {
				LogManager.logger
						.verbose("UserEmailRegistrationAc:dismissEmailProgressDialog: mProgressDialog = null; "
								+ e);
			}
		}
	}

	private void showEmailErrorDialog() {
		BaseAlertDialogFragment dialog = BaseAlertDialogFragment
				.createWithTitle(R.string.validation_invalid_email_title);
		dialog.setMessageResId(R.string.validation_invalid_email_message);
		dialog.setPositiveButtonText(R.string.ok_label);
		dialog.setShowCancel(false);
		// The listener's callbacks are empty, so a button press triggers no action from this
		// screen.
		BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

			@Override
			public void onPositive() {
			}

			@Override
			public void onNeutral() {
			}

			@Override
			public void onNegative() {
			}
		});

		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void showNetworkErrorDialog() {
		BaseAlertDialogFragment dialog = BaseAlertDialogFragment
				.createWithTitle(R.string.no_network_register_title);
		dialog.setMessageResId(R.string.no_network_register_message);
		dialog.setPositiveButtonText(R.string.try_again);
		// All three callbacks are empty, so "try again" takes no action of its own from this
		// screen.
		BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

			@Override
			public void onPositive() {
			}

			@Override
			public void onNeutral() {
			}

			@Override
			public void onNegative() {
			}
		});

		dialog.show(getSupportFragmentManager(), "dialog");
	}
	/**
	 * Has an empty body, so calls to it on this screen change nothing.
	 */
	@Override
	protected void setCountryFlagAndCode(String phonePrefix,
			String twoLetterCode) {

	}
}
