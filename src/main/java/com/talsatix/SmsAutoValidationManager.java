package com.talsatix;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.call.AccountInfo;
import com.ixroto.kandy.api.call.ValidationListener;
import com.talsatix.activation.ActivationTasks;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An extension of simple SMS auto validation that parses the activation code out of an incoming SMS.
 *
 * On receiving the SMS intent the code is parsed and the broadcast aborted; beginValidation({@code code})
 * triggers the validation with a code.
 */
public final class SmsAutoValidationManager extends SmsAutoValidation {

	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static SmsAutoValidationManager instance = null;
	/**
	 * Stays 0 until setCodeLength is called, so it must be set before an SMS is parsed.
	 */
	private int codeLength;
	private String otpCode;
	private String fallbackOtp;

	public static final String activationSmsCodePrefix;

	/************************************* Singleton Boilerplate ******************/
	private SmsAutoValidationManager() {}

	public static synchronized SmsAutoValidationManager getInstance() {
		if (instance == null) {
			instance = new SmsAutoValidationManager();
		}
		return instance;
	}

	static {
		activationSmsCodePrefix = FeatureConfig.getString("activationSMScodePrefix");
	}

	@Override
	public final void startListenForSms() {
		super.startListenForSms();
	}

	@Override
	public final void stopListenForSms() {
		super.stopListenForSms();
	}

	@Override
	public final void setListener(ValidationListener listener) {
		super.setListener(listener);
	}

	@Override
	public final void clearListener() {
		super.clearListener();
	}

	/**
	 * Parses the activation code out of the SMS body.
	 *
	 * @return the code if one was found, otherwise null
	 */
	@Override
	public final String extractCode(String msg, BroadcastReceiver broadcastReceiver) {
		String activationCode;
		if (null != (activationCode = parseOtp(msg, broadcastReceiver))) {
			return activationCode;
		}
		return null;
	}

	/**
	 * check for activationCode SMS and feature specific SMS - and abort if one of them are parsed out.
	 */
	@Nullable
	private String parseOtp(String msg, BroadcastReceiver broadcastReceiver) {
		LogManager.logger.debug("SMSAutoValidationManager:parseOTP msg length=" + msg.length());
		String activationCode = null;
		int index = msg.indexOf(activationSmsCodePrefix);
		LogManager.logger.debug("SMSAutoValidationManager:parseOTPS: activation prefix: " + activationSmsCodePrefix);
		if (index >= 0) {
			try {
				// The code starts one character after the prefix and is codeLength characters
				// long. For example, with a 5-character prefix at index 10 and codeLength 4, it is
				// taken from substring(16, 20). Any out-of-range end is caught below.
				if (msg.length() >= index + activationSmsCodePrefix.length() + codeLength) {
					activationCode = msg.substring(index + activationSmsCodePrefix.length() + 1, index + activationSmsCodePrefix.length() + codeLength + 1);
					LogManager.logger.debug("SMSAutoValidationManager:parseOTP:  activationCode length: " + activationCode.length());
					if (activationCode != null && activationCode.length() >= codeLength) {
						// to abort broadcast the broadcast has to be ordered!
						broadcastReceiver.abortBroadcast();
						return activationCode;
					}
					else {
						LogManager.logger.info("SMSAutoValidationManager:parseOTP activcation code too short so ignoring");
						return activationCode;
					}
				}
			}
			catch (IndexOutOfBoundsException e) {
				LogManager.logger.debug("SMSAutoValidationManager:parseOTP:IndexOutOfBoundsException" + e);
			}
		}

		// Fallback when the full prefix is not found. If the prefix has at least two
		// space-separated words, the body must contain the first two after position 0. The first
		// run of codeLength digits is then taken as the code.
		String[] words = activationSmsCodePrefix.split(" ");
		if (words != null && words.length > 1) {
			String firstWords = words[0] + " " + words[1];
			LogManager.logger.debug("SMSAutoValidationManager:parseOTP:  firstWords: " + firstWords);
			if (msg.indexOf(firstWords) > 0) {
				activationCode = findCode(msg);
				if (!TextUtils.isEmpty(activationCode)) {
					// to abort broadcast the broadcast has to be ordered!
					broadcastReceiver.abortBroadcast();
					return activationCode;
				}
			}
		}
		else {
			// With a one-word prefix, a configured keyword is used instead. An empty keyword turns
			// this path off.
			if (!TextUtils.isEmpty(FeatureConfig.getString("validation_otp_sms_keyword"))
					&& msg.contains(FeatureConfig.getString("validation_otp_sms_keyword"))) {
				activationCode = findCode(msg);
				if (!TextUtils.isEmpty(activationCode)) {
					// to abort broadcast the broadcast has to be ordered!
					broadcastReceiver.abortBroadcast();
					return activationCode;
				}
			}
		}

		return null;
	}

	@Override
	public final String getUserId() {
		// A non-empty fallbackOtp takes precedence over otpCode.
		String id = !TextUtils.isEmpty(fallbackOtp) ? fallbackOtp : otpCode;
		return id;
	}

	@Nullable
	@Override
	public final String getPassword() {
		// Returns the stored two-letter country code, or the configured default country if none is
		// stored.
		return KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE",
				FeatureConfig.getString("registration_defaultCountry"));
	}

	@Override
	public final void onSmsReceived() {
		KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.VALIDATION_STARTED);
		// With wifi-only registration, event 109000 goes to the base handler and validation is
		// cancelled right after the status is set.
		if (FeatureConfig.getBoolean("featureEnable_wifiOnlyOnRegistration")) {
			LogManager.logger.warn("SMSAutoValidationManager:preSendValidationCode: FEATURE_ENABLE_WIFI_ONLY_ON_REGISTRATION enabled");
			super.a(109000, "WI_FI Only On Registration");
			cancel();
		}
	}

	@Override
	public final void a(int eventId, String message) {
		super.a(eventId, message);
	}

	/**
	 * Stores the activated account data, marks the user as validated and runs the post activation tasks.
	 */
	@Override
	public final void a(@NonNull AccountInfo accountInfo) {
		// In the landline-and-mobile flow the landline's code comes first: the user is validated,
		// and logs in, only with the mobile's, so this one is only reported.
		if (KandyApplication.getInstance().getWakeLockHolder().getNumberState().isLandlineUnvalidated()) {
			super.a(accountInfo);
			return;
		}
		// Registration data is filled before saveUserDataAfterActivation. USER_VALIDATED is
		// committed synchronously before the activation tasks start, and the base class is
		// notified last.
		RegistrationData userRegistrationData = KandyApplication.getInstance().getWakeLockHolder().getRegistrationData();
		userRegistrationData.setUserId(accountInfo.a());
		userRegistrationData.setDomain(accountInfo.c());
		userRegistrationData.setPassword(accountInfo.b());
		userRegistrationData.setAccessToken(accountInfo.d());
		GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.GENERIC_BUTTON_CLICKED, "Account acctivated", 0);
		SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
		editor.putBoolean("USER_VALIDATED", true);
		editor.commit();
		KandyApplication.getInstance().saveUserDataAfterActivation(userRegistrationData);

		ActivationTasks.start();

		super.a(accountInfo);
	}

	/**
	 * triggers the activation with the given code
	 */
	public final void beginValidation(String activationCode) {
		// Status is set before the code is submitted. In wifi-only mode, cancel() runs first, and
		// the code is still submitted afterwards.
		onSmsReceived();
		super.submitActivationCode(activationCode);
	}

	@Override
	public final void submitActivationCode(String activationCode) {
		super.submitActivationCode(activationCode);
	}

	/**
	 * searching code to match to the predefined code length for activation
	 */
	private String findCode(@NonNull String smsbody) {

		// With codeLength 6 the pattern is "\d{6,6}", which matches the first 6 consecutive
		// digits, even inside a longer number. With codeLength 0 it matches the empty string,
		// which callers treat as no code.
		String patternString = "\\d{" + codeLength + "," + codeLength + "}";

		Pattern pattern = Pattern.compile(patternString);
		LogManager.logger.debug("SMSAutoValidationManager:findCode:  pattern: " + pattern.toString());

		Matcher matcher = pattern.matcher(smsbody);
		if (matcher.find()) {
			LogManager.logger.debug("SMSAutoValidationManager:findCode: got first number");
			return matcher.group(0);
		}

		return null;

	}

	public final void setVirtualPhoneNumber(String fallbackOtp) {
		this.fallbackOtp = fallbackOtp;
	}

	public final void setUserId(String otpCode) {
		this.otpCode = otpCode;
	}

	public final void setValidationListener(ValidationListener listener) {
		setListener(listener);
	}

	/** Waits for the activation SMS. */
	public final void startWaitingForCode() {
		startListenForSms();
	}

	/** Submits the code the user typed. */
	public final void validate(String activationCode) {
		submitActivationCode(activationCode);
	}

	/** Submits a code that arrived by itself, such as the caller number of a validation call. */
	public final void validateCode(String activationCode) {
		beginValidation(activationCode);
	}

	/** Forgets the user id, the virtual number and the listener of an earlier attempt. */
	public final void reset() {
		otpCode = null;
		fallbackOtp = null;
		clearListener();
	}

	public final void setCodeLength(int codeLength) {
		this.codeLength = codeLength;
	}
}
