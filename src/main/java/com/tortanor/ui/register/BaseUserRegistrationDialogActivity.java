/*
 * Runs the phone-number registration flow behind the registration screens. A provision-info
 * callback picks the launch route and decides whether to register; sendRegistrationRequest then
 * picks the verification method from configuration and shows a waiting dialog, and signup sends
 * the request and maps each failure code to a dialog. On success, the SMS path starts the SMS
 * retriever and has the presence store wait for the code. The call path uses a random six-digit
 * caller prefix and a GSM call watcher, and takes the last four digits of a matching incoming
 * number as the code. The call and the server answer may arrive in either order, so the code is
 * parked in mValidationCode and the application state decides which side submits it. Managed
 * dialogs built in onCreateDialog retry through sendRegistrationRequest, using the method stored
 * in mValidationCodeMethoud.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.call.ValidationChannel;
import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.calls.GsmCallWatcherListener;
import com.ixroto.kandy.api.services.events.ProvisionInfo;
import com.ixroto.kandy.api.services.events.ValidationRequestListener;
import com.ixroto.kandy.api.services.events.ProvisionInfoListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.talsatix.DebugCommands;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RegistrationData;
import com.talsatix.RegistrationState;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.country.VerificationMethods.VerificationMethod;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.launch.CollaborationData;
import com.talsatix.launch.LaunchRoute;
import com.talsatix.launch.NonProvisionLaunchRoute;
import com.talsatix.launch.ProvisionLaunchRoute;
import com.talsatix.launch.ProvisionType;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.PermissionUtils;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GsmCallWatcherListener so the activity can be the listener of the watcher it creates
 * in startListenCLI; only onGSMCallIncoming does any work.
 */
public class BaseUserRegistrationDialogActivity extends BaseUserAutomaticValidating implements GsmCallWatcherListener {

    private static final String TAG = "BaseUserRegistrationDialogActivity";

    public String mAppType;

    /**
     * Number of trailing digits of the caller number that extractOTP returns as the validation
     * code.
     */
    private static final int OTP_LENGTH = 4;
    /**
     * Managed dialog ids passed to showDialog and matched in onCreateDialog; signup's default
     * failure branch chooses between DIALOG_FAILED_MAKE_IVR_CALL and DIALOG_FAILED_TO_REGISTER by
     * channel.
     */
    public static final int DIALOG_NO_NETWORK = 0;
    public static final int DIALOG_FAILED_TO_REGISTER = 1;
    public static final int DIALOG_FAILED_MAKE_CALL = 2;
    public static final int DIALOG_FAILED_MAKE_IVR_CALL = 10;

    private final static int CALLER_PHONE_PREFIX_LENGTH = 6;
    /**
     * Six-digit prefix that the validation call's caller number must start with. It is null until
     * startListenCLI runs, and signup sends it whatever the method, so an SMS attempt made after a
     * call attempt still carries the earlier prefix.
     */
    @Nullable
    private String CLI_PREFIX = null;

    /**
     * Codes handled by handleUserProvisionError; the provision listener raises ERROR_MDL_REACHED
     * and ERROR_REGISTER_DISALLOWED, which both lead to dialog 2000.
     */
    protected static final int ERROR_MDL_REACHED = 6;
    protected static final int ERROR_REGISTER_DISALLOWED = 7;
    protected static final int ERROR_NUMBER_DISALLOWED = 8;
    protected static final int ERROR_NOT_MOBILE_NUMBER = 9;
    /**
     * Signup failure code answered with the landline-not-allowed dialog.
     */
    public static final int REG_NUMBER_NOT_ALLOWED = 1101;

    /**
     * Code taken from a matching incoming call; startListenCLI clears it so a code from an earlier
     * attempt is not submitted for a new one.
     */
    @Nullable
    private String mValidationCode = null;

    /**
     * Set to true by the confirm button of dialog 2000 just before the registration flow is
     * started again.
     */
    public boolean mMakeMDLRequest;
    /**
     * Watcher created by startListenCLI with this activity as listener; a() is called on it when a
     * matching call arrives, when it is replaced and in onPause.
     */
    private com.ixroto.kandy.api.services.calls.GsmCallWatcher gsmStateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request codes 5551 and 5554 are the ones matched in onRequestPermissionsResult; location
        // permission is only requested while the location feature flag is on.
        ContactsManager.requestContactsPermissions(this, 5551);
        if (FeatureConfig.getBoolean("featureEnable_locationService")) {
            PermissionUtils.checkAndRequestPermissions(this, new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5554);
        }
    }

    /**
     * Only acts when the application is not ready, delegating to onApplicationNotReady; otherwise
     * it does nothing.
     */
    protected void hideActionbarActions() {
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
    }

    /**
     * Same request with withName set to true.
     */
    protected void sendRegistrationRequest(VerificationMethod validationMethoud) {
        sendRegistrationRequest(validationMethoud, true);
    }

    protected void sendRegistrationRequest(final VerificationMethod validationMethoud, final boolean withName) {
        KandyApplication.getInstance().getInCallManager();
        // A user id recognised by DebugCommands stops here, before any state is changed or request
        // sent.
        if (DebugCommands.isDebugCommand(mUserId)) {
            LogManager.logger.debug("sendRegistrationRequest activated cheat mode");
            return;
        }

        // Stored first because the signup callbacks and every retry button read
        // mValidationCodeMethoud. For calls, startListenCLI runs before signup, so CLI_PREFIX is
        // already set when it is sent and the watcher exists before the call can ring.
        mValidationCodeMethoud = validationMethoud;
        LogManager.logger.debug("sendRegistrationRequest");
        // Converted once for signup; EMAIL and OTHER fall into the else branch and show the
        // SMS-style waiting dialog.
        ValidationChannel channelType = VerificationMethod.convertKandyValidationMethoud(mValidationCodeMethoud);

        if (VerificationMethod.CALL.equals(mValidationCodeMethoud)) {
            if (FeatureConfig.getBoolean("feature_enable_cli_prefix_on_registration_by_call")) {
                startListenCLI();
            }
            showWaitForValidationCodeDialog(VerificationMethod.CALL);
        } else {
            showWaitForValidationCodeDialog(VerificationMethod.SMS);
        }

        signup(channelType);
    }

    public void signup(final ValidationChannel channelType) {
        // The country falls back to the configured default when the start preferences hold no
        // two-letter code.
        String country = KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE", FeatureConfig.getString("registration_defaultCountry"));
        boolean isAutomaticLoginWithSmsEnabled = FeatureConfig.getBoolean("feature_enable_automatic_login_with_sms");
        // Of the two callbacks, the (int, String) one maps a response code to a dialog on the UI
        // thread, and the (int) one records the code length and continues by the stored method.
        KandySdk.getSignup().a(channelType, mUserId, country, CLI_PREFIX, isAutomaticLoginWithSmsEnabled, new ValidationRequestListener() {
            @Override
            public void a(final int responseCode, final String err) {
                LogManager.logger.error(TAG + ".signup(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: " + responseCode + " err: " + err);
                // Failure handling touches dialogs, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed first so every outcome, including the silent 2001 case, clears
                        // the waiting dialog.
                        dismissWaitForValidationCodeDialog();
                        switch (responseCode) {
                            case 6410:
                                // Code 6410 calls disconnectNetwork on the connection manager
                                // before offering the no-network dialog.
                                KandyApplication.getInstance().getConnectionManager().disconnectNetwork();
                                showNoNetworkDialogIfNeeded();
                                break;

                            case 2010:
                            case 2023:
                            case 5021:
                            case 7001:
                                showRegistrationErrorDialog(R.string.failed_registration_title, R.string.failed_to_register_contact_system_administrator_message);
                                break;

                            case 5016:
                                showRegistrationErrorDialog(R.string.failed_to_register_invalid_user_title, R.string.failed_to_register_invalid_user_message);
                                break;

                            case 408:
                                // The dialog is skipped once the activity is finishing.
                                if (!isFinishing()) {
                                    showDialog(408);
                                }
                                break;

                            case REG_NUMBER_NOT_ALLOWED:
                                showRegistrationErrorDialog(R.string.failed_to_register_landline_not_allowed_title, R.string.failed_to_register_landline_not_allowed_message);
                                break;

                            case 5025:
                                showRegistrationErrorDialog(R.string.failed_registration_title, R.string.failed_to_register_phone_number_not_provisioned);
                                break;

                            case 2006:
                                showRegistrationErrorDialog(R.string.failed_to_register_wrong_phone_number_title, R.string.failed_to_register_wrong_phone_number_message);
                                break;

                            // Code 2001 shows nothing; the user only sees the waiting dialog
                            // close.
                            case 2001:
                                break;
                            default:
                                // Unlisted codes depend on the channel: a call attempt gets the
                                // try-again dialog, and anything else gets the plain failure
                                // dialog unless the activity is finishing.
                                if (ValidationChannel.CALL.equals(channelType)) {
                                    showDialog(DIALOG_FAILED_MAKE_IVR_CALL);
                                } else if (!isFinishing()) {
                                    showDialog(DIALOG_FAILED_TO_REGISTER);
                                }
                                break;
                        }
                    }
                });
            }

            @Override
            public void a(final int codeLength) {
                LogManager.logger.debug(TAG + ".signup(...).new KandyResponseListener() {...}:onRequestSucceded:");
                // The user id becomes the phone number, and the length reported back is kept in
                // the inherited codeLength field.
                mUserPhoneNumber = mUserId;
                BaseUserRegistrationDialogActivity.this.codeLength = codeLength;

                // Branches on the stored method rather than the channel argument; the two agree
                // when signup is reached through sendRegistrationRequest.
                if (mValidationCodeMethoud == VerificationMethod.SMS) {
                    KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION);
                    if (!isFinishing()) {
                        showWaitForValidationCodeDialog(VerificationMethod.SMS);
                    }
                    // With automatic SMS login on, the SMS retriever is started and the presence
                    // store is given the expected code length before it starts waiting.
                    if (FeatureConfig.getBoolean("feature_enable_automatic_login_with_sms")) {
                        getReadyToRetrieveSMS();
                        KandyApplication.getInstance().getPresenceStore().setCodeLength(codeLength);
                        KandyApplication.getInstance().getPresenceStore().startWaitingForCode();
                    }
                } else if (mValidationCodeMethoud == VerificationMethod.CALL) {
                    KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION);
                    if (!isFinishing()) {
                        showWaitForValidationCodeDialog(VerificationMethod.CALL);
                    }
                    // A call that rang before this answer left its code; a later one submits it
                    // from onGSMCallIncoming.
                    if (mValidationCode != null) {
                        KandyApplication.getInstance().getPresenceStore().validateCode(mValidationCode);
                    }
                } else {
                    // EMAIL and OTHER skip automatic waiting and open the validation activity
                    // instead.
                    openValidationActivity(103002);
                }
            }
        });
    }

    /**
     * For 5554 the send-location preference is stored only when no grant result is denied; for
     * 5551 the result goes to ContactsManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5554:
                boolean flag = true;
                // A single denial, fine or coarse, is enough to leave the preference untouched.
                for (int code : grantResults) {
                    if (code == PackageManager.PERMISSION_DENIED) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    KandyApplication.getInstance().getPersistencePreferences()
                                  .edit()
                                  .putBoolean("featureEnable_sendLocationtoServer", true)
                                  .commit();
                }
                break;
            case 5551:
                ContactsManager.handlePermissionResult(this, permissions, grantResults, null);
        }
    }

    private void getReadyToRetrieveSMS() {
        // Success and failure of starting the SMS retriever are only logged; neither changes the
        // registration state.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(result -> LogManager.logger.debug(TAG + ":getReadyToRetrieveSMS: started SmsRetriever"));
        task.addOnFailureListener(exception -> LogManager.logger.error(TAG + ":getReadyToRetrieveSMS: failed to start SmsRetriever " + exception.getLocalizedMessage()));
    }

    /**
     * The presence store gets the validation listener and user id before any request goes out. The
     * configured method must be exactly sms, email, call or other; any other value, including
     * null, sends nothing and shows no dialog.
     */
    protected void sendRegistrationRequest() {
        String validatioMethoud = FeatureConfig.getString("registration_activation_code_methoud");
        KandyApplication.getInstance().getPresenceStore().setValidationListener(mValidationListener);
        KandyApplication.getInstance().getPresenceStore().setUserId(mUserId);
        if ("sms".equals(validatioMethoud)) {
            sendRegistrationRequest(VerificationMethod.SMS);
        } else if ("email".equals(validatioMethoud)) {
            sendRegistrationRequest(VerificationMethod.EMAIL);
        } else if ("call".equals(validatioMethoud)) {
            sendRegistrationRequest(VerificationMethod.CALL);
        } else if ("other".equals(validatioMethoud)) {
            sendRegistrationRequest(VerificationMethod.OTHER);
        }
    }

    /**
     * Android builds each managed dialog once per id and reuses it on later showDialog calls until
     * removeDialog drops it, so buttons that call removeDialog force a fresh build, and a rerun of
     * the case's side effects, the next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_NO_NETWORK: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.no_network_register_title));
                builder.setMessage(getString(R.string.no_network_register_message));
                builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removed so it is rebuilt next time, then the full flow reruns and
                        // rereads the configured method.
                        removeDialog(id);
                        sendRegistrationRequest();
                    }
                });
                builder.setNeutralButton(getString(R.string.no_network_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The neutral button only opens Wi-Fi settings; no retry is started.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                return builder.create();
            }

            case DIALOG_FAILED_TO_REGISTER: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.failed_to_register_title));
                builder.setMessage(getString(R.string.failed_to_register_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(id);
                    }
                });

                return builder.create();
            }

            // Ids 3 and 4 reuse the signup wrong-number and landline messages.
            case 3:
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_register_wrong_phone_number_title, R.string.failed_to_register_wrong_phone_number_message);

            case DIALOG_FAILED_MAKE_IVR_CALL:
                return createRegistrationErrorWithTryAgainDialog(builder, id, R.string.failed_to_register_sending_validation_code_by_call_failed_title, R.string.failed_to_register_sending_validation_code_by_call_failed_message);

            case 4:
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_register_landline_not_allowed_title, R.string.failed_to_register_landline_not_allowed_message);

            case 1007:
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_activate_title, R.string.failed_to_activate_message);

            case 1009:
                return createRegistrationErrorDialog(builder, id, R.string.phone_number_locked_title, R.string.phone_number_locked_message);

            case 1023:
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_register_no_active_account_title, R.string.failed_to_register_no_active_account_message);

            case 1022:
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_register_registration_in_progress_title, R.string.failed_to_register_registration_in_progress_message);

            // Try again resends with the last stored method, so a call attempt is repeated as a
            // call; Cancel goes back to the registration splash.
            case 408: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.the_server_did_not_reponed);
                builder.setMessage(getString(R.string.please_try_again));
                builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.cancel();
                        sendRegistrationRequest(mValidationCodeMethoud);
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeAndGotoRegistrationSplash();
                    }
                });

                return builder.create();
            }

            case 1025: {
                // The event is reported when the dialog is built; the OK button removes it, so
                // each later show rebuilds it and reports again.
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.RECEIVED_NOT_SUPPORTED_COUNTRY);
                return createRegistrationErrorDialog(builder, id, R.string.validation_country_not_allowed_title, R.string.validation_country_not_allowed_message);
            }

            case 1005: {
                return createRegistrationErrorWithTryAgainDialog(builder, id, R.string.validation_failed_sending_code_title, R.string.validation_failed_sending_code_without_call_me_option_message);
            }

            case 1030: {
                return createRegistrationErrorDialog(builder, id, R.string.validation_phone_number_problem_title, R.string.validation_phone_number_problem_message);
            }

            case 1031: {
                return createRegistrationErrorDialog(builder, id, R.string.validation_server_unavailable_title, R.string.validation_server_unavailable_message);
            }

            case 1018: {
                // The invalid-number counter is bumped at build time as well, so it counts each
                // build of this dialog.
                onInvalidNumberError();
                return createRegistrationErrorDialog(builder, id, R.string.failed_to_register_wrong_phone_number_title, R.string.failed_to_register_wrong_phone_number_message);
            }

            // Shown for both ERROR_MDL_REACHED and ERROR_REGISTER_DISALLOWED. Confirming sets
            // mMakeMDLRequest and restarts the whole flow with the configured method, while Cancel
            // only closes.
            case 2000: {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.mdl_not_supported_title));
                builder.setMessage(getString(R.string.mdl_not_supported_message));
                builder.setPositiveButton(getString(R.string.mdl_ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        mMakeMDLRequest = true;
                        sendRegistrationRequest();
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                return builder.create();
            }

            // Confirming resends with the last method and withName false; Cancel only closes.
            case 2001:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.registration_user_exist_in_another_brand_title));
                builder.setMessage(getString(R.string.registration_user_exist_in_another_brand_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        sendRegistrationRequest(mValidationCodeMethoud, false);
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                return builder.create();
        }

        // Ids not handled above go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * OK removes the dialog before cancelling it, so the next showDialog with this id builds it
     * again.
     */
    private Dialog createRegistrationErrorDialog(@NonNull AlertDialog.Builder builder, final int id, int title, int message) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                removeDialog(id);
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * A title resource of 0 or less is skipped, leaving a dialog without a title. Try again only
     * dismisses, so the cached dialog is reused on the next show, and it resends with
     * mValidationCodeMethoud.
     */
    protected Dialog createRegistrationErrorWithTryAgainDialog(@NonNull AlertDialog.Builder builder, final int id, int title, int message) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                sendRegistrationRequest(mValidationCodeMethoud);
            }
        });
        builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

            public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * The counter in the start preferences starts at 0, so the first invalid-number dialog stores
     * 1 and the next stores 2; commit writes it before returning.
     */
    private void onInvalidNumberError() {
        reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.RECEIVED_INVALID_NUMBER);
        SharedPreferences pref = KandyApplication.getInstance().getStartPreferences();
        int num = pref.getInt("invalid_registration_number_counter", 0) + 1;
        pref.edit().putInt("invalid_registration_number_counter", num).commit();
    }

    protected void closeAndGotoRegistrationSplash() {
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of the
        // register class instead of stacking a new one on top.
        Intent intent = new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setIntentProperties(intent);
        startActivity(intent);
    }

    /**
     * The (ProvisionInfo) callback sets the launch route and then either starts registration or
     * reports an error; the (int, String) callback forwards failures.
     */
    @NonNull
    protected ProvisionInfoListener mProvosionInfoListener = new ProvisionInfoListener() {
        @Override
        public void a(@NonNull ProvisionInfo userProvisionInfo) {
            LogManager.logger.debug("BaseUserRegistrationActivity:KandyProvisionInfoResponseListener:onRequestSucceded");

            ProvisionType planType = ProvisionType.DEFAULT;
            // Registration data is reached through the wake lock holder. When either is null,
            // parameters and settings are not stored, but routing still continues.
            RegistrationState wakeLockHolder = KandyApplication.getInstance().getWakeLockHolder();
            RegistrationData registrationData = wakeLockHolder != null ? wakeLockHolder.getRegistrationData() : null;
            if (registrationData != null) {
                registrationData.setRegistrationParams(userProvisionInfo);
            }
            LaunchRoute launchRoute;

            // When d() is true, the provisioned route is built from the JSON returned by e();
            // otherwise the non-provisioned route is used.
            if (userProvisionInfo.d()) {
                JSONObject data = userProvisionInfo.e();
                // A provisioned user's data carries its collaboration settings.
                if (registrationData != null) {
                    registrationData.setSettings(CollaborationData.fromJson(data));
                }
                try {
                    // The type is upper-cased with Locale.US, so for example "default" becomes
                    // "DEFAULT" on any device locale before valueOf. A missing key throws
                    // JSONException and leaves planType at DEFAULT.
                    String tmpType = data.getString("provision_type");
                    if (tmpType != null) {
                        planType = ProvisionType.valueOf(tmpType.toUpperCase(Locale.US));
                        LogManager.logger.debug("PROVISION_FLOW:user provisioned = true, planType = " + planType.name());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogManager.logger.warn("BaseUserRegistrationActivity:mProvosionInfoListener:onRequestSucceded: " + e.getMessage() + " ProvisionType set to NON_PROVISION");
                }
                launchRoute = new ProvisionLaunchRoute(planType);
            } else {
                launchRoute = new NonProvisionLaunchRoute();
                LogManager.logger.debug("PROVISION_FLOW:user provisioned = false");
            }
            // The route is stored on the application before the registration decision, so it is
            // set even when an error dialog follows.
            KandyApplication.getInstance().setProvisionType(launchRoute);
            LogManager.logger.debug("PROVISION_FLOW:set provision strategy = " + launchRoute.getState().name());

            // registration is possible only while the device limit has not been reached
            if (userProvisionInfo.b() > userProvisionInfo.a()) {
                // Example: b() = 3 and a() = 2 reach this c() check, while equal values such as 2
                // and 2 give ERROR_MDL_REACHED. When c() is false, no request is sent and
                // ERROR_REGISTER_DISALLOWED is reported.
                if (userProvisionInfo.c()) {
                    LogManager.logger.debug("PROVISION_FLOW:registration allowed = true");
                    sendRegistrationRequest();
                } else {
                    LogManager.logger.debug("PROVISION_FLOW:registration allowed = false");
                    handleUserProvisionError(getString(R.string.registration_error_is_registration_disallowed), ERROR_REGISTER_DISALLOWED);
                }
            } else {
                handleUserProvisionError(getString(R.string.registration_error_mdl_reached), ERROR_MDL_REACHED);
            }
        }

        @Override
        public void a(int errCode, String error) {
            LogManager.logger.debug("BaseUserRegistrationActivity:KandyProvisionInfoResponseListener:onRequestFailed() error: " + error + " errCode: " + errCode);
            // Failures pass the code straight through, so 408, 6410 and 1028 get their own dialogs
            // and unlisted codes get the general fragment.
            handleUserProvisionError(error, errCode);
        }
    };

    /**
     * Runs on the UI thread and always dismisses the waiting dialog first; code 2001 shows
     * nothing.
     */
    protected void handleUserProvisionError(final String error, final int errCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitForValidationCodeDialog();
                switch (errCode) {
                    case 408:
                        if (!isFinishing()) {
                            showDialog(408);
                        }
                        break;

                    case 6410:
                        KandyApplication.getInstance().getConnectionManager().disconnectNetwork();
                        showNoNetworkDialogIfNeeded();
                        break;

                    case 1028:
                        showRegistrationErrorDialog(R.string.failed_to_register_invalid_user_title, R.string.failed_to_register_invalid_user_message);
                        break;

                    case ERROR_MDL_REACHED:
                    case ERROR_REGISTER_DISALLOWED:
                        showDialog(2000);
                        break;

                    case ERROR_NUMBER_DISALLOWED:
                        showRegistrationErrorDialog(R.string.failed_to_register_invalid_number_title, R.string.failed_to_register_invalid_number_message);
                        break;

                    case ERROR_NOT_MOBILE_NUMBER:
                        showRegistrationErrorDialog(R.string.failed_to_register_not_mobile_number_title, R.string.failed_to_register_not_mobile_number_message);
                        break;

                    case 2001:
                        break;

                    default:
                        LogManager.logger.debug("BaseUserRegistrationActivity.handleUserProvisionError(...).new Runnable() {...}:run: responseCode: " + errCode + " error: " + error);
                        // Unlisted codes use a dialog fragment with a single OK button instead of
                        // a managed dialog, so it is not cached by id.
                        BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithTitle(R.string.general_registration_error_title);
                        fragment.setMessage(getString(R.string.general_registration_error_message));
                        fragment.setPositiveButtonText(R.string.ok_label);
                        fragment.setShowCancel(false);
                        fragment.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    private void startListenCLI() {
        // Each call attempt gets a new prefix and clears any earlier code, so a late call for a
        // previous attempt no longer matches.
        CLI_PREFIX = getCallerPhonePrefix();
        mValidationCode = null;
        LogManager.logger.debug(TAG + ":" + "startListenCLI: CLI_PREFIX:" + CLI_PREFIX);
        // a() is called on the previous watcher before the field is replaced, so only the newest
        // watcher is held.
        if (gsmStateListener != null) {
            gsmStateListener.a();
        }
        // The activity serves as both context and listener; a(null) is then called on the new
        // watcher.
        gsmStateListener = new com.ixroto.kandy.api.services.calls.GsmCallWatcher(this, this);
        gsmStateListener.a(null);
    }

    @Override
    public void onGSMCallIncoming(final com.ixroto.kandy.api.services.calls.KandyCall call, @NonNull String remoteNumber) {
        LogManager.logger.debug(TAG + ":" + "onGSMCallIncoming: " + remoteNumber);
        // With the flag off, every incoming call is ignored.
        if (FeatureConfig.getBoolean("feature_enable_cli_prefix_on_registration_by_call")) {
            // Non-matching calls return before a() is called, so the watcher keeps reporting later
            // calls.
            if (!isCLINumber(remoteNumber)) {
                LogManager.logger.debug(TAG + ":" + "onGSMCallIncoming: " + remoteNumber + " NOT CLI NUMBER");
                return;
            }
            if (gsmStateListener != null) {
                gsmStateListener.a();
            }
            mValidationCode = extractOTP(remoteNumber);
            // Once the server has answered (the state is set there), the code goes out at once.
            if (KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION) {
                KandyApplication.getInstance().getPresenceStore().validateCode(mValidationCode);
            }
        }
    }

    /**
     * Required by GsmCallWatcherListener; connection and hang-up need no action here.
     */
    @Override
    public void onGSMCallConnected(final com.ixroto.kandy.api.services.calls.KandyCall call, String remoteNumber) {
    }

    @Override
    public void onGSMCallDisconnected(final com.ixroto.kandy.api.services.calls.KandyCall call, final String remoteNumber) {
    }

    /**
     * Strips every '+' and returns the last OTP_LENGTH characters: "+1234567890" becomes
     * "1234567890" and gives "7890". Callers reach it only after isCLINumber matched the six-digit
     * prefix, so at least six characters remain.
     */
    @NonNull
    private String extractOTP(@NonNull String remoteNumber) {
        String otp = "";
        if (remoteNumber.startsWith("+")) {
            remoteNumber = remoteNumber.replace("+", "");
        }
        otp = remoteNumber.substring(remoteNumber.length() - OTP_LENGTH);
        return otp;
    }

    /**
     * A leading '+' is skipped by matching at offset 1, so "+123456..." and "123456..." both match
     * prefix "123456"; null never matches.
     */
    private boolean isCLINumber(@Nullable String callerId) {
        if (callerId != null) {
            if (callerId.startsWith("+")) {
                return callerId.startsWith(CLI_PREFIX, 1);
            } else {
                return callerId.startsWith(CLI_PREFIX);
            }
        }
        return false;
    }

    /**
     * nextInt(900000) gives 0 to 899999, so adding 100000 yields 100000 to 999999, always six
     * digits with no leading zero; for example 23456 gives "123456".
     */
    private String getCallerPhonePrefix() {
        SecureRandom random = new SecureRandom();
        int prefix = random.nextInt(900000) + 100000;
        return Integer.toString(prefix);
    }

    /**
     * a() is called on the watcher before the superclass pause; the field keeps the watcher until
     * the next startListenCLI replaces it.
     */
    @Override
    protected void onPause() {
        if (gsmStateListener != null) {
            gsmStateListener.a();
        }
        super.onPause();
    }
}
