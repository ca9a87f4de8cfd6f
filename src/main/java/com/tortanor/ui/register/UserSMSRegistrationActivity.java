/*
 * Drives the phone-number registration screen on top of BaseUserRegistrationActivity. On create
 * and on each new intent it follows the same order: it copies registration fields from the intent
 * extras, redraws the country flag and prefix, and then sends a registration request by itself if
 * a phone number extra arrived and the landline-and-mobile flow is off. FeatureConfig flags decide
 * whether the change-domain link, the language selector, the action bar and header-enhancement
 * registration are active. The domain label is filled from the change-domain result and, on
 * resume, from the start preferences. A shared progress dialog covers the header-enhancement call
 * and is dismissed when that call reports back or the activity is destroyed.
 */
package com.tortanor.ui.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.command.CommandManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.LanguageSelectActivity;

import java.util.Locale;

public class UserSMSRegistrationActivity extends BaseUserRegistrationActivity {


	   /**
	    * Request code that lets onActivityResult pick out the change-domain result; any other code
	    * falls through to the superclass.
	    */
	   protected static final int CHANGE_DOMAIN_REQUEST_CODE = 10000;
	   /**
	    * Assigned in onCreate. It is made INVISIBLE when the change-domain feature is off and GONE
	    * once a new domain has been chosen.
	    */
	   @Nullable
	    private TextView mChangeDomainLink;

	    /**
	     * Assigned in onCreate and again in onActivityResult. onResume writes into it, so it
	     * relies on onCreate having assigned it first.
	     */
	    @Nullable
	    private TextView mDomainNameTextView  ;
    /**Used to indicate registration on server in progress*/
	@Nullable
	private ProgressDialog registrationProgressDialog;

	@Override
	protected void onNewIntent(@NonNull Intent intent) {
		super.onNewIntent(intent);
		// The extras must be copied first so that the flag drawn next uses the country code just
		// taken from this intent.
		handleResendingCode(intent);
		setCountryFlagAndCode(mCountryPrefixCode, mCountryTwoLetersCode);
		// Runs last because the automatic request reads mUserPhoneNumber, which
		// handleResendingCode has just filled.
		handlePostResendingCode(intent);
	}

	@Override
	protected void onPause() {
		// Drops the phone-number extra so that getIntent() no longer meets the condition that
		// triggers the automatic request in handlePostResendingCode.
		getIntent().removeExtra("USER_PHONE_NMBER");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copies the extras before the flag is drawn and before handlePostResendingCode decides
		// whether to send a request.
		handleResendingCode(getIntent());

		ImageView mImgCountryCode = ((ImageView) findViewById(R.id.btnCountryCode));
		mImgCountryCode.setOnClickListener(new CountryFlagClickListener());
		setCountryFlagAndCode(mCountryPrefixCode, mCountryTwoLetersCode);

		// The debug-only banner shows whether logging is enabled.
		if ( FeatureConfig.isDebugMode() ) {
			TextView tvLogWarning = (TextView) findViewById(R.id.logWarningTextView);
			tvLogWarning.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
			tvLogWarning.setVisibility(View.VISIBLE);
			tvLogWarning.setText("Not for production!!!\nLOG=" + FeatureConfig.isLogsEnabled());
		}

		TextView mPrivacyText = ((TextView) findViewById(R.id.privacyText));
		mPrivacyText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
		mPrivacyText.setText(getText(R.string.privacy_statement));
		// LinkMovementMethod makes the links inside the privacy statement clickable. The click
		// listener below only reports an analytics event.
		mPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());

		// Runs after the views above are set up, and may send the registration request
		// immediately.
		handlePostResendingCode(getIntent());

		mPrivacyText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_PRIVACY_POLICY);
			}
		});


		mChangeDomainLink = (TextView) findViewById(R.id.register_change_domain);
		mDomainNameTextView = (TextView) findViewById(R.id.register_domain_name);

		mChangeDomainLink.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
		mDomainNameTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

		//region Configure UI controls
		final boolean changeDomainFeatureEnabled = (FeatureConfig.getBoolean2("registration_change_domain"));
		// When the flag is on, the link opens the domain picker for a result. When it is off, the
		// link is made INVISIBLE, so it still keeps its layout space.
		if(changeDomainFeatureEnabled) {
			mChangeDomainLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent changeDomainIntent = new Intent(UserSMSRegistrationActivity.this, KandyChangeDomainActivity.class);
					startActivityForResult(changeDomainIntent, CHANGE_DOMAIN_REQUEST_CODE);
				}
			});
		} else {
			if  (mChangeDomainLink!=null) {
				mChangeDomainLink.setVisibility(View.INVISIBLE);
			}
		}


		final View chaneLanguageLayout = findViewById(R.id.register_change_language);

		if (FeatureConfig.getBoolean2("featureShow_languageSelectionOnRegistration")) {
			chaneLanguageLayout.setVisibility(View.VISIBLE);
			chaneLanguageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(UserSMSRegistrationActivity.this, LanguageSelectActivity.class);
					// This extra tells the language screen that it was opened from the
					// registration flow.
					intent.putExtra("IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW", true);
					startActivity(intent);
				}
			});

		} else {
			// GONE removes the language row from the layout entirely, unlike the INVISIBLE domain
			// link.
			if(chaneLanguageLayout!=null) chaneLanguageLayout.setVisibility(View.GONE);
		}


		if(! FeatureConfig.getBoolean2("registration_show_action_bar")) {
			getSupportActionBar().hide();
		}


		//endregion

		if (FeatureConfig.getBoolean2("featureEnable_heRegistration")){
			// Header-enhancement registration runs only when its flag is on and the user is not
			// yet validated. The progress dialog is shown before the call and dismissed by both
			// callback methods, the no-argument one and the one that carries a status code and
			// description.
			if(! KandyApplication.getInstance().isUserValidated()){
				showRegistrationDialog();
				FringConnectionManager fringConnectionManager = KandyApplication.getInstance().getConnectionManager();
				if(fringConnectionManager!=null) {
					fringConnectionManager.startHeaderEnhancementRegistration(new OperationCallback() {
						@Override
						public void a() {
							dismissRegistrationDialog();
						}
						@Override
						public void a(int statusCode, String statusDescription) {
							dismissRegistrationDialog();
						}
					});
				} else {
					LogManager.logger.error("UserSMSRegistrationActivity:onCreate  FringConnectionManager is null, HeaderEnhancementRegistration skipped");
				}
			}
		}

	}

	/**
	 * Reuses the existing dialog if there is one. The isShowing check keeps repeated calls from
	 * showing it twice, and setCancelable(false) stops the user from dismissing it.
	 */
	public void showRegistrationDialog() {

		if (registrationProgressDialog == null) {
			registrationProgressDialog = DialogHelper.showProgressDialog(this, "", getString(R.string.please_wait));
			registrationProgressDialog.setCancelable(false);
		}

		if (!registrationProgressDialog.isShowing()) {
			registrationProgressDialog.show();
		}

	}

	/**
	 * Nulling the field afterwards means a later show creates a new dialog. Calling this with no
	 * dialog only leaves the field null.
	 */
	public void dismissRegistrationDialog() {
		if (registrationProgressDialog != null) {
			registrationProgressDialog.dismiss();
		}
		registrationProgressDialog = null;
	}
	/**
	 * Set registration request (for example resend code) based on information inside of input parameter - intent. If between intent extension are all required parameters
	 * for registration than send registration request
	 */
	private void handlePostResendingCode(@NonNull Intent intent) {
		if (!FeatureConfig.getBoolean2("registration_flowWithLandlineAndMobile")) { // don't send registration request automatically when flow with landline and mobile used
			// Needs extras that hold a non-null phone number. The edit text is filled from
			// mUserPhoneNumber, which handleResendingCode set, before the request is sent.
			if ((intent.getExtras() != null) && (intent.getExtras().getString("USER_PHONE_NMBER")) != null) {
				mUserIdEditText.setText(mUserPhoneNumber);
				sendRegistrationRequest();
			}
		}
	}

	/** Update required registration fields with data from intent
	 * @param intent source intent
	 */
	private void handleResendingCode(@NonNull Intent intent) {
		// Every field is overwritten once the phone number is present. Keys that are missing yield
		// null from getString and 0 from getLong.
		if ((intent.getExtras() != null) && (intent.getExtras().getString("USER_PHONE_NMBER")) != null) {
			mUserId = intent.getExtras().getString("USER_ID");
			mUserPhoneNumber = intent.getExtras().getString("USER_PHONE_NMBER");
			mUserInternationalPrefix = intent.getExtras().getString("COUNTRY_CODE");
			mCountryTwoLetersCode = intent.getExtras().getString("COUNTRY_TWO_LETTER_CODE");
			mDeviceId = intent.getExtras().getString("DEVICE_ID");
			mDeviceName = intent.getExtras().getString("DEVICE_NAME");
			mCreateDate = intent.getExtras().getLong("CREATE_DATE");
		}
	}

	@Override
	protected void setCountryFlagAndCode(String prefix, @Nullable String countryCode) {
		ImageView mImgCountryCode = ((ImageView) findViewById(R.id.btnCountryCode));

		TextView tvCountryCode = ((TextView) findViewById(R.id.countryCodeText));
		tvCountryCode.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

		// A non-empty prefix is shown in parentheses, so "44" becomes "(+44)". An empty prefix
		// leaves the previous text as it was.
		if (!TextUtils.isEmpty(prefix)) {
			tvCountryCode.setText("(+" + prefix + ")");
		} else {
			LogManager.logger.debug("UserSMSRegistrationActivity:setCountryFlagAndCode phonePrefix is empty");
		}
		int resourceID = 0;
        if (countryCode != null) {
            try {
                // The code is lowercased with Locale.ENGLISH so that, for example, "GB" looks up
                // the drawable "gb" under every device locale. getIdentifier returns 0 when
                // nothing matches.
                resourceID = getResources().getIdentifier(countryCode.toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
            } catch (Resources.NotFoundException e) {
				LogManager.logger.error("UserSMSRegistrationActivity::setCountryFlagAndCode reource not found:"+prefix+","+countryCode);
            }

        }

		// A zero id, whether from no match or a null country code, falls back to default_flag.
		mImgCountryCode.setImageResource(resourceID == 0 ? R.drawable.default_flag : resourceID);
	}

	@Override
	 public void onApplicationStateChanged(KandyApplication.ApplicationState newState) {
		super.onApplicationStateChanged(newState);

		// The superclass is handled first, and then the progress dialog is cleared.
		handleApplicationState(newState);
	}

	/**
	 * Clears the progress dialog on an application state change
	 *
	 * @param state - new application state
	 */
	private void handleApplicationState(KandyApplication.ApplicationState state) {

		// Dialogs must be touched on the UI thread. runOnUiThread posts the work there, or runs it
		// at once if this is already the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearProgressDialog();
			}
		});
	}



    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only a successful change-domain result that carries data is handled here. The new name
        // is shown in the light font, and the link is set to GONE so the domain cannot be changed
        // again on this screen.
        if (requestCode == CHANGE_DOMAIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String domainName = data.getStringExtra("KandyDomainName");

            mDomainNameTextView = (TextView) findViewById(R.id.register_domain_name);
            mDomainNameTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
            mDomainNameTextView.setText(domainName);
            mChangeDomainLink.setVisibility(View.GONE);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
    protected void onResume() {
        /**Override new domain name inside of TextView according to actual information inside of Shared Preferences */
		String newDomainName = KandyApplication.getInstance().getStartPreferences().getString("KandyDomainName", "");
		boolean domainChangedManually = KandyApplication.getInstance().getStartPreferences().getBoolean("KandyDomainChangedManually", false);
        if(!"".equals(newDomainName)  && domainChangedManually) {
            mDomainNameTextView.setText(newDomainName);
        }

        super.onResume();
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog so it does not outlive the activity's window.
		dismissRegistrationDialog();
	}



	/**
	 * Builds a dialog that cannot be cancelled and has no cancel button. Its positive action runs
	 * the EXIT_APPLICATION command, and the negative and neutral actions do nothing.
	 */
	private void showCloseApplicationDialog() {

		BaseAlertDialogFragment dialogFragment =BaseAlertDialogFragment.createWithTitle(R.string.dialog_title_after_change_language);
		BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
			@Override
			public void onPositive() {
				CommandManager.getInstance().execute(CommandManager.CommandType.EXIT_APPLICATION.toString());
			}

			@Override
			public void onNegative() {
			}

			@Override
			public void onNeutral() {
			}
		});
		dialogFragment.setMessage(getString(R.string.close_application_after_change_language));
		dialogFragment.setShowCancel(false);
		dialogFragment.setCancelable(false);

		// show can throw IllegalStateException, for example once the activity's state has been
		// saved. The failure is only logged.
		try {
			dialogFragment.show(getSupportFragmentManager(), "dialog");
		} catch (IllegalStateException exception) {
			LogManager.logger.debug("LanguageSelectActivity:showCloseApplicationDialog failed to show dialog " + exception);
		}
	}




}
