/*
 * Base activity for the automatic phone-validation step of registration. State changes arrive
 * through onApplicationStateChanged and are handled on the UI thread. While automatic validation
 * is pending, a one-second timer keeps a non-cancelable wait dialog on screen; once the configured
 * timeout passes, it opens the validation screen. A created, reconnecting or disconnected session
 * ends registration with either a congrats fragment or the post-registration screen. The static
 * timer and the dialog reference are shared state, and each path that ends the wait cancels the
 * timer and sets it to null.
 */
package com.tortanor.ui.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixroto.kandy.api.call.AccountInfo;
import com.ixroto.kandy.api.call.ValidationListener;
import com.talsatix.DebugCommands;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.register.RegisterWaitForValidationCodeDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BaseUserAutomaticValidating extends BaseKandyActivity implements CongratsFragment.RegistrationFinishedListener
{
	/**
	 * Milliseconds: 10000 in debug mode, otherwise the configured seconds times 1000, so a setting
	 * of 60 gives 60000 ms.
	 */
	private final static long WAIT_FOR_SMS_TIMEOUT = FeatureConfig.isDebugMode() ? 10000 : FeatureConfig.getInt("registration_sms_timeout") * 1000;
	/**
	 * Period of the wait timer, and also the amount added to its elapsed count on each tick.
	 */
	private static final long WAIT_FOR_SMS_DIALOG_UPDATE_INTERVAL = 1000;
	public final static String ACTIVATION_CODE_SMS_PREFIX = FeatureConfig.getString("activationSMScodePrefix");
	public final static String COUNTRY_PHONE_PREFIX = "COUNTRY_CODE";
	public final static int DIALOG_NO_NETWORK = 3000;
	public final static int DIALOG_FAILED_TO_ACTIVATE = DIALOG_NO_NETWORK + 1;

	@Nullable
	public String mCountryTwoLetersCode;
	@Nullable
	String mUserInternationalPrefix;
	@Nullable
	String mUserPhoneNumber;
	@Nullable
	String mUserVirtualPhoneNumber;
	@Nullable
	String mUserId;
	@Nullable
	String mUserEmail;
	@Nullable
	protected String mCountryPrefixCode;
	@Nullable
	String mDeviceId;
	@Nullable
	String mDeviceName;
	long mCreateDate;

	VerificationMethods.VerificationMethod mValidationCodeMethoud;
	public int codeLength;
	protected boolean mResending = false;

	@Nullable
	private RegisterWaitForValidationCodeDialogFragment progressDialog;
	/**
	 * Static, so one timer is shared by every instance of this class and its subclasses. Null
	 * means no wait is running, and a non-null value stops a second timer from being started.
	 */
	@Nullable
	static Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here stops ticks from being posted to a destroyed activity. The dialog
		// reference is only dropped, not dismissed.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (progressDialog != null)
		{
			progressDialog = null;
		}

		super.onDestroy();
	}

	@NonNull
	protected ValidationListener mValidationListener = new ValidationListener()
	{
		@Override
		public void a(AccountInfo messageInfo)
		{
			LogManager.logger.logInfo("BaseUserAutomaticValida:KandyValidationResponseListener:onRequestSuccess ");

			// In the AccountInfo overload, the wait dialog closes before the CPU benchmark starts,
			// and the timer is stopped so the timeout can no longer open the validation screen.
			dismissWaitForValidationCodeDialog();
			performCPUBenchmark();
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}

		@Override
		public void a(int responseCode, @Nullable String s)
		{

			LogManager.logger.logInfo("BaseUserAutomaticValida:KandyValidationResponseListener:onRequestFailed: error: " + s + " responseCode: " + responseCode);

			// 109000: no network available
			if (responseCode != 109000)
			{
				// Any code other than 109000 ends the wait: the timer stops, the dialog closes and
				// the validation screen opens with that code. For 109000 the timer and dialog keep
				// running, so the timeout can still fire later.
				if (timer != null)
				{
					timer.cancel();
					timer = null;
				}

				dismissWaitForValidationCodeDialog();

				openValidationActivity(responseCode);
			}
			else
			{
				showNoNetworkDialogIfNeeded("featureEnable_wifiOnlyOnRegistration");
			}
		}
	};

	protected void openValidationActivity(int responseCode)
	{
		// Copies every registration field into the extras so the validation screen can continue
		// the flow, then sets the application status to PENDING_VALIDATION. This activity is left
		// open.
		Intent intent = new Intent(this, UserValidationActivity.getValidationClass());
		intent.putExtra("USER_ID", mUserId);
		intent.putExtra("USER_EMAIL", mUserEmail);
		intent.putExtra("USER_PHONE_NMBER", mUserPhoneNumber);
		intent.putExtra("USER_VIRTUAL_PHONE_NMBER", mUserVirtualPhoneNumber);
		intent.putExtra("VALIDATION_RESPONSE_CODE", responseCode);
		intent.putExtra("COUNTRY_CODE", mCountryPrefixCode);
		intent.putExtra("COUNTRY_TWO_LETTER_CODE", mCountryTwoLetersCode);
		intent.putExtra("DEVICE_ID", mDeviceId);
		intent.putExtra("DEVICE_NAME", mDeviceName);
		intent.putExtra("CREATE_DATE", mCreateDate);
		intent.putExtra("VALIDATION_METHOD", mValidationCodeMethoud);
		intent.putExtra("OTP_RESENDED", mResending);
		intent.putExtra("OTP_CODE_LENGTH", codeLength);
		setIntentProperties(intent);
		startActivity(intent);

		KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.PENDING_VALIDATION);
	}

	protected void openCallMeActivity()
	{
		Intent intent = new Intent(this, CallMeRegistrationActivity.class);
		intent.putExtra("USER_PHONE_NMBER", mUserPhoneNumber);
		intent.putExtra("USER_ID", mUserId);
		intent.putExtra("DEVICE_NAME", mDeviceName);
		intent.putExtra("COUNTRY_CODE", mCountryPrefixCode);
		setIntentProperties(intent);
		startActivity(intent);
	}

	protected void openConfirmActivity()
	{
		// The progress dialog is cleared and this activity finished before the confirm screen
		// starts, so this screen is not left behind it.
		clearProgressDialog();
		finish();
		Intent intent = new Intent(this, ConfirmRegistrationActivity.class);
		intent.putExtra("USER_ID", mUserId);
		intent.putExtra("USER_PHONE_NMBER", mUserPhoneNumber);
		intent.putExtra("COUNTRY_CODE", mCountryPrefixCode);
		intent.putExtra("COUNTRY_TWO_LETTER_CODE", mCountryTwoLetersCode);
		intent.putExtra("DEVICE_ID", mDeviceId);
		intent.putExtra("DEVICE_NAME", mDeviceName);
		intent.putExtra("CREATE_DATE", mCreateDate);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		setIntentProperties(intent);
		startActivity(intent);
	}

	@Override
	public void onApplicationStateChanged(KandyApplication.ApplicationState state)
	{
		super.onApplicationStateChanged(state);
		handleApplicationState(state);
	}

	private void handleApplicationState(final KandyApplication.ApplicationState state)
	{
		// Everything below is posted with runOnUiThread, so dialog and fragment work happens on
		// the main thread whichever thread reported the state.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				clearProgressDialog();

				// Only the pending automatic validation state keeps the wait dialog. Every other
				// state closes it, including states that have no case below.
				if(state != KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION)
				{
					dismissWaitForValidationCodeDialog();
				}

				switch (state)
				{
					case PENDING_AUTOMATIC_VALIDATION:
					{

						// A finishing activity starts no timer, and a running timer is left as it
						// is. A repeated pending state therefore neither doubles the ticks nor
						// restarts the countdown.
						if(isFinishing())
						{
							return;
						}

						if(timer != null)
						{
							return;
						}
						timer = new Timer();
						// The first run has no delay and later runs come once a second. Each run
						// happens on the timer's thread and only posts onTick to the UI thread.
						timer.schedule(new TimerTask()
						{
							int elapsed = 0;

							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										onTick();
									}
								});
							}

							private void onTick()
							{
								// A tick already queued on the UI thread can run after the timer
								// was cancelled and set to null; this check drops it.
								if (timer == null)
								{
									return;
								}

								// The first tick already counts 1000. With the debug timeout of
								// 10000, the count passes it on the eleventh tick, about ten
								// seconds after the start.
								elapsed += WAIT_FOR_SMS_DIALOG_UPDATE_INTERVAL;
								if (elapsed > WAIT_FOR_SMS_TIMEOUT)
								{
									LogManager.logger.logInfo("BaseUserAutomaticValidation::handleApplicationState PENDING_AUTOMATIC_VALIDATION timer called");

									// The validation screen opens with code 103001 first; then the
									// timer stops and the dialog closes.
									openValidationActivity(103001);
									if (timer != null)
									{
										timer.cancel();
										timer = null;
									}
									dismissWaitForValidationCodeDialog();
								}
								else
								{
									LogManager.logger.logInfo("BaseUserAutomaticValidation::timer run " + progressDialog + ", " + this.elapsed);

									// While waiting, each tick restores a lost dialog reference
									// from the fragment tagged dialogProgressSms and shows a new
									// dialog only if none exists. A dialog whose show failed is
									// therefore retried on the next tick.
									if (progressDialog == null)
									{
										progressDialog = (RegisterWaitForValidationCodeDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogProgressSms");
										if (progressDialog == null)
										{
											showWaitForValidationCodeDialog(mValidationCodeMethoud);
										}

										LogManager.logger.logInfo("UserValidationActivity:timer run after " + progressDialog);
									}
								}
							}
						}, 0, WAIT_FOR_SMS_DIALOG_UPDATE_INTERVAL);

						break;
					}
					case LOGIN_CANCELED:
					{
						clearProgressDialog();
						break;
					}

					// These three states all count as finished registration. With the congrats
					// screen on, its fragment replaces the validation layout. Otherwise the
					// post-registration screen opens directly.
					case SESSION_CREATED:
					case RECONNECTING:
					case DISCONNECTED:
					{
						clearProgressDialog();
						if (FeatureConfig.getBoolean2("featureShow_congrats_screen"))
						{
							CongratsFragment fragment = CongratsFragment.newInstance(getString(R.string.registration_congrats_default_description));
							FragmentManager fm = getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.user_validation_fragment_layout, fragment).commit();
						}
						else
						{
							// A later finished state (RECONNECTING, DISCONNECTED, or SESSION_CREATED again) can
							// arrive before this screen pauses: the screen that is already closing starts nothing.
							if (!isFinishing())
							{
								goToPostRegistrationScreen();
							}
						}
						break;
					}
				}
			}
		});
	}


	private void runLoginDialog()
	{
		runCancellableDialog("Login", "Please wait...", "Are you sure you want to cancel login?", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				handleLoginCancelled();
			}
		});
	}

	private void handleLoginCancelled()
	{
		KandyApplication.getInstance().cancelLogin();
	}

	@Override
	protected void onCPUBenchmarkDone()
	{
		super.onCPUBenchmarkDone();
	}

	// UI part

	protected void dismissWaitForValidationCodeDialog()
	{
		// Falls back to the tagged fragment when the field is null, for example when this instance
		// never showed the dialog itself. Dismiss and back-stack pop each catch
		// IllegalStateException separately, and the reference is cleared before the pop, so a
		// failed pop still leaves it null.
		LogManager.logger.logDebug("BaseUserAutomaticValidation:dismissWaitForValidationCodeDialog " + progressDialog);

		if (progressDialog == null)
		{
			progressDialog = (RegisterWaitForValidationCodeDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogProgressSms");
			LogManager.logger.logInfo("BaseUserAutomaticValidation:dismissWaitForValidationCodeDialog after init progressDialog = " + progressDialog);
		}

		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (IllegalStateException e)
			{
				LogManager.logger.logDebug("BaseUserAutomaticValidation:dismissWaitForValidationCodeDialog progressDialog.dismiss() e = " + e);
			}
			try
			{
				progressDialog = null;
				getSupportFragmentManager().popBackStack();
			}
			catch (IllegalStateException e)
			{
				LogManager.logger.logDebug("BaseUserAutomaticValidation:dismissWaitForValidationCodeDialog popBackStack() e = " + e);
			}
		}
	}

	protected void showWaitForValidationCodeDialog(VerificationMethods.VerificationMethod methoud)
	{
		LogManager.logger.logDebug("BaseUserAutomaticValidation:showWaitForValidationCodeDialog methoud = " + methoud);

		// An existing tagged dialog is reused. Otherwise the CALL method gets call-specific texts
		// and every other method gets the general activation-code texts.
		progressDialog = (RegisterWaitForValidationCodeDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogProgressSms");
		if (progressDialog == null)
		{
			if (methoud == VerificationMethods.VerificationMethod.CALL)
			{
				progressDialog = new RegisterWaitForValidationCodeDialogFragment(R.string.sending_activation_code_by_call_title, R.string.sending_activation_code_by_call_message);
			}
			else
			{
				progressDialog = new RegisterWaitForValidationCodeDialogFragment(R.string.sending_activation_code, R.string.please_wait_activation_code);
			}
			progressDialog.setCancelable(false);

			LogManager.logger.logInfo("BaseUserAutomaticValidating:showWaitForValidationCodeDialog:  create new and show, " + progressDialog);
			try
			{
				progressDialog.show(getSupportFragmentManager(), "dialogProgressSms");
			}
			catch (IllegalStateException e)
			{
				// Resetting the reference after a failed show lets the next timer tick try again.
				progressDialog = null;
				LogManager.logger.logDebug("BaseUserAutomaticValidation:showWaitForValidationCodeDialog IllegalStateException" + e);
			}
		}
		else
		{
			LogManager.logger.logInfo("BaseUserAutomaticValidating:showWaitForValidationCodeDialog:  keep showing existing progress, " + progressDialog);
		}
	}

	public boolean shouldEnableContinueButton(@NonNull String userInput)
	{
		// Enabled when the input meets the configured minimum length or is a debug code. With a
		// minimum of 6, 12345 is rejected unless DebugCommands accepts it.
		boolean validPhoneNumberLength = (userInput.length() >= FeatureConfig.getInt("registration_minimumUserIdLength"));
		boolean shouldAllowDebugMode = DebugCommands.isDebugCode(userInput);
		return shouldAllowDebugMode || validPhoneNumberLength;
	}

	@Override
	public void onRegistrationFinished()
	{
		// Reached through the RegistrationFinishedListener interface and leads to the same
		// post-registration screen as the path without the congrats screen.
		goToPostRegistrationScreen();
	}
}
