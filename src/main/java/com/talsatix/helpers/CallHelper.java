/*
 * Places outgoing calls and converts phone numbers between the forms used for dialing, display and
 * contact lookup. A call request starts in callNumber or a method selector: selectCallMethod
 * either picks a call type itself from feature flags and the contact's phone entries or shows a
 * picker, and handleCallMethodSelected dispatches the chosen type. Cellular calls pass an optional
 * confirmation dialog and then the CALL_PHONE permission check; when that check fails, the number
 * waits in the static pendingCallArgs until resumePendingCall dials it. The number helpers share
 * the stored country phone prefix and the configured international prefix list, moving between
 * plus-prefixed international form, bare digits and national form with or without a leading zero,
 * and the libphonenumber helpers parse against the region for that country prefix. All members are
 * static, and much of the behavior is switched by FeatureConfig flags.
 */
package com.talsatix.helpers;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.log.LogManager;
import com.talsatix.camera.DialPlanFactory;
import com.talsatix.camera.PreviewHost;
import com.talsatix.chat.core.utils.PhoneNumberValidator;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.util.HashMap;
import java.util.List;

public final class CallHelper
{
    /**
     * Request code passed with the CALL_PHONE permission check, so a result for this request can
     * be told apart from other permission requests.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_CALL = 5558;

    /**
     * Number ("pnumber") and close flag ("closeActivity") of a cellular call whose permission
     * check failed. Being static, it is shared by all activities; resumePendingCall sets it to
     * null after dialing, and callWithPermission creates a new bundle when it needs one again.
     */
    @Nullable
    private static Bundle pendingCallArgs = new Bundle();

    /**
     * Starts a cellular call to remoteId through callNumber, asking for confirmation when the
     * popup flag is on and finishing the activity once the call intent is sent.
     */
    public static void makeCall(String remoteId, @NonNull final Activity activity)
    {
        callNumber(remoteId, activity, true, true);
    }

    /**
     * With "featureShow_popup_before_gsm_call" on and confirmation requested, only the
     * confirmation dialog is shown and the call proceeds from its positive button; otherwise the
     * call goes straight to the permission check. shouldCloseActivity is carried along so the
     * caller is finished after the call or after the user declines.
     */
    public static void callNumber(final String pnumber, @NonNull final Activity activity, final boolean shouldCloseActivity,
                                  boolean isConfirmationRequired)
    {

        if (FeatureConfig.getBoolean2("featureShow_popup_before_gsm_call") && isConfirmationRequired)
        {
            showGsmCallConfirm(activity, pnumber, shouldCloseActivity);
            // Returning here leaves the call entirely to the dialog's buttons.
            return;
        }
        callWithPermission(pnumber, activity, shouldCloseActivity);
    }

    /**
     * If there is no pending call or CALL_PHONE is still not held, only the rationale dialog is
     * shown, and its listener does nothing on any button. Otherwise the saved number is dialed
     * with the saved close flag.
     */
    public static void resumePendingCall(@NonNull final Activity activity)
    {
        if (pendingCallArgs == null || !PermissionUtils.hasPermission(Manifest.permission.CALL_PHONE))
        {
            PermissionUtils.showPermissionRationale(activity, activity.getString(R.string.permissions_calls_phone, activity.getString(R.string.app_name)), new BaseAlertDialogFragment.DialogActionListener()
            {

                @Override
                public void onPositive()
                {

                }

                @Override
                public void onNeutral()
                {

                }

                @Override
                public void onNegative()
                {

                }
            });
        }
        else
        {
            makeGsmCall(pendingCallArgs.getString("pnumber"), activity, pendingCallArgs.getBoolean("closeActivity"));
            // Clearing marks the pending call as handled, so a second resume does not dial the
            // same number again.
            pendingCallArgs = null;
        }
    }

    /**
     * Dials at once when the CALL_PHONE check returns true; when it returns false, the arguments
     * are stored so resumePendingCall can dial later. A later failed check overwrites the stored
     * number, so only the most recent request is kept.
     */
    private static void callWithPermission(final String pnumber, @NonNull final Activity activity, final boolean shouldCloseActivity)
    {
        if (Boolean.valueOf(PermissionUtils.checkAndRequestPermissionIfNeeded(activity,
                Manifest.permission.CALL_PHONE, PERMISSIONS_REQUEST_PHONE_CALL)))
        {
            makeGsmCall(pnumber, activity, shouldCloseActivity);
        }
        else
        {
            // The pending call arguments are cleared once a pending call was made
            if (pendingCallArgs == null)
            {
                pendingCallArgs = new Bundle();
            }
            // These keys must match the ones resumePendingCall reads.
            pendingCallArgs.putString("pnumber", pnumber);
            pendingCallArgs.putBoolean("closeActivity", shouldCloseActivity);
        }
    }

    /**
     * Sends an ACTION_CALL intent for a tel: URI built from the raw number, e.g. "12345" becomes
     * "tel:12345"; no normalization is done here.
     */
    private static void makeGsmCall(String pnumber, @NonNull final Activity activity, final boolean shouldCloseActivity)
    {
        String dialTo = "tel:" + pnumber;

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(dialTo));
        // NEW_TASK starts the dialer in its own task; NO_USER_ACTION tells the system the switch
        // was not caused by the user, so the activity's onUserLeaveHint is not called.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);


        try
        {
            activity.startActivity(intent);
        }
        catch (SecurityException ex)
        {
            // A SecurityException from starting the call is only logged, and the method goes on.
            LogManager.error("CallHelper:makeGSMCallInternal: " + ex.getLocalizedMessage());
        }

        // The activity is finished even when starting the call failed and was only logged.
        if (shouldCloseActivity)
        {
            activity.finish();
        }
    }

    /**
     * Shows the confirmation dialog without closing the activity on either button.
     */
    public static void showGsmCallPopup(@NonNull final Activity activity, final String phoneNumber)
    {
        showGsmCallConfirm(activity, phoneNumber, false);
    }

    /**
     * The positive button goes to callWithPermission directly, so the feature flag in callNumber
     * is not read again and the dialog cannot appear twice for one call.
     */
    public static void showGsmCallConfirm(@NonNull final Activity activity, final String number, final boolean shouldCloseActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.gsm_call_popup_title));
        String msgBody = activity.getString(R.string.gsm_call_popup_body);
        builder.setMessage(msgBody);
        builder.setPositiveButton(R.string.gsm_call_popup_text_positive_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which)
            {
                dialog.dismiss();
                CallHelper.callWithPermission(number, activity, shouldCloseActivity);
            }
        });
        builder.setNegativeButton(R.string.gsm_call_popup_text_negative_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Declining also finishes the activity when shouldCloseActivity is set, the same
                // as after a placed call.
                if (shouldCloseActivity)
                {
                    activity.finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One-button alert whose listener, set through a static setter, ignores every button. The
     * activity must be a FragmentActivity, since it is cast to get the support fragment manager,
     * and the dialog is shown only while the activity is not finishing.
     */
    public static void showSameUserCallDialog(@NonNull Activity activity)
    {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.ct_cant_make_a_call_while_in_another_call_title);
        dialog.setMessageResId(R.string.ct_cant_make_a_call_to_same_user);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener()
        {
            @Override
            public void onPositive()
            {
                // nothing to do
            }

            @Override
            public void onNeutral()
            {
                // nothing to do
            }

            @Override
            public void onNegative()
            {
                // nothing to do
            }
        });
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        if (activity != null && !activity.isFinishing())
        {
            dialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Same alert as showSameUserCallDialog, but the error text is logged and used as the message.
     */
    public static void showCantMakeCallDialog(@NonNull Activity activity, String error)
    {
        LogManager.info("CallHelper:showCantMakeACallDialog: " + error);
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.ct_cant_make_a_call_while_in_another_call_title);
        dialog.setMessage(error);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener()
        {
            @Override
            public void onPositive()
            {
                // nothing to do
            }

            @Override
            public void onNeutral()
            {
                // nothing to do
            }

            @Override
            public void onNegative()
            {
                // nothing to do
            }
        });
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        if (activity != null && !activity.isFinishing())
        {
            dialog.show(fragmentManager, "dialog");
        }
    }

    // *************************************************************
    // GSM calls blocking
    // *************************************************************

    public static void showOperationBlockedToast(@NonNull Activity activity)
    {
        // Short toast saying the operation can't be done during a cellular call.
        String errorMessage = activity.getString(R.string.ct_cant_make_operation_while_in_gsm_call_message);
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null contact does nothing. Two flag combinations choose a call type without asking; in
     * every other case a picker lists the call types the flags allow.
     */
    public static void selectCallMethod(@NonNull final BaseKandyActivity activity, @NonNull final String number,
                                        @Nullable final GsmContact contact)
    {

        boolean isShowCallMethodSwitcher = FeatureConfig.getBoolean2("featureEnable_fringCallsForAll");
        boolean isOnlyFringCallMethod = FeatureConfig.getBoolean2("featureEnable_makeOnlyfringCallsForAllUsers");
        boolean isGsmCallEnabled = FeatureConfig.getBoolean2("featureEnable_gsmCall");
        boolean isManageNumbersStyleEnabled = FeatureConfig.getBoolean2("featureShow_fringOut_forFringers_inDialer");


        if (contact == null)
        {
            return;
        }
        else if (((isShowCallMethodSwitcher && isOnlyFringCallMethod) || (contact.isOnline() && !isManageNumbersStyleEnabled)) && !isGsmCallEnabled)
        {
            // Direct choice, taken only when cellular calls are disabled and either both the
            // switcher and only-fring flags are on, or the contact is online and the
            // manage-numbers style is off. The contact's phone entry is searched with the number
            // as given, then without its plus, then with a region code taken from the user's own
            // number.
            PhoneContactDetail contactDetail = contact.findPhoneEntry(number);
            if (contactDetail == null)
            {
                contactDetail = contact.findPhoneEntry(CallHelper.stripLeadingPlus(number));
            }

            // Add default region code if number is without it
            if (contactDetail == null && CommLookup.resolveUserNumber() != null
                    && FeatureConfig.getBoolean2("featureEnable_add_default_region_code_for_calls"))
            {

                // The user's number supplies a code only for an 8-character destination, as
                // addDefaultRegionCode shows; the plus is stripped so the key matches the earlier
                // plus-less lookup.
                String updatedDestination = CallHelper.addDefaultRegionCode(CommLookup.resolveUserNumber(), number);
                contactDetail = contact.findPhoneEntry(CallHelper.stripLeadingPlus(updatedDestination));
            }
            // An entry marked as a fring user gets a voice call; no entry, or an entry that is not
            // one, falls back to an out call.
            if (contactDetail != null && contactDetail.isFringUser())
            {
                handleCallMethodSelected(activity, contact, number, GsmContact.CallType.FRING_VOICE_CALL);
            }
            else
            {
                handleCallMethodSelected(activity, contact, number, GsmContact.CallType.FRING_OUT_CALL);
            }
            return;
        }
        else if (!isShowCallMethodSwitcher && !isGsmCallEnabled && contact.findPhoneEntry(number) == null)
        {
            // Without the switcher and cellular calls, a number the contact has no entry for goes
            // out as an out call with no picker.
            handleCallMethodSelected(activity, contact, number, GsmContact.CallType.FRING_OUT_CALL);
            return;
        }

        // Options are keyed by the CallType's int, so the picker hands back the type and each type
        // appears at most once.
        HashMap<Integer, String> methodsList = new HashMap<Integer, String>();

        // The voice option is listed when the contact is online or the switcher flag is on.
        if (contact.isOnline() || isShowCallMethodSwitcher)
        {
            methodsList.put(GsmContact.CallType.FRING_VOICE_CALL.toInt(), activity.getString(R.string.method_fring));
        }

        // The out-call option is always listed; its label is the dialer's domestic or
        // international title when the destination-type flag is on and the number parses, else the
        // default out-call label.
        methodsList.put(GsmContact.CallType.FRING_OUT_CALL.toInt(),
                activity.getString(resolveCallLogTitleRes(DialPlanFactory.createNumber(number), R.string.method_fring_out, true)));

        // The cellular option is listed only when cellular calls are enabled.
        if (FeatureConfig.getBoolean2("featureEnable_gsmCall"))
        {
            methodsList.put(GsmContact.CallType.GSM_VOICE_CALL.toInt(), activity.getString(R.string.method_gsm));
        }

        CustomDialogFragment.ItemClickListener itemClickListener = new CustomDialogFragment.ItemClickListener()
        {
            @Override
            public void onOptionSelected(int type, int itemPosition)
            {
                // fromInt maps the chosen key back to the type, so picker choices go through the
                // same dispatcher as the automatic branches.
                GsmContact.CallType callType = GsmContact.CallType.fromInt(type);
                handleCallMethodSelected(activity, contact, number, callType);
            }
        };

        DialogFragment dlgCallMethodsList = CustomDialogFragment.createForListener(methodsList, 2015,
                itemClickListener, activity.getString(R.string.buddy_select_method));

        dlgCallMethodsList.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Always offers out, voice and video calls, whatever the feature flags or the contact's online
     * state.
     */
    public static void selectCallMethodForContact(@NonNull final BaseKandyActivity activity, final String number,
                                                  @NonNull final GsmContact contact)
    {


        HashMap<Integer, String> adapterCallMethods = new HashMap<Integer, String>();

        adapterCallMethods.put(GsmContact.CallType.FRING_OUT_CALL.toInt(), activity.getString(R.string.method_kandy_out_call));
        adapterCallMethods.put(GsmContact.CallType.FRING_VOICE_CALL.toInt(), activity.getString(R.string.method_fring));
        adapterCallMethods.put(GsmContact.CallType.FRING_VIDEO_CALL.toInt(), activity.getString(R.string.method_video));

        CustomDialogFragment.ItemClickListener itemClickListener = new CustomDialogFragment.ItemClickListener()
        {
            @Override
            public void onOptionSelected(int type, int itemPosition)
            {
                GsmContact.CallType callType = GsmContact.CallType.fromInt(type);
                handleCallMethodSelected(activity, contact, number, callType);
            }
        };

        DialogFragment dlgCallMethodsList = CustomDialogFragment.createForListener(adapterCallMethods, 2015,
                itemClickListener, activity.getString(R.string.buddy_select_method));
        dlgCallMethodsList.show(activity.getSupportFragmentManager(), null);

    }

    /**
     * Cellular calls dial the contact's user id name, not the number argument, with confirmation
     * and without closing the activity. Voice and video calls either log the contact or start a
     * VoIP call, depending on BlockContactsHelper.isCallAllowed; the VoIP call uses the user id
     * name for online contacts and the given number otherwise. Out calls are reported to analytics
     * and placed through ContactsActionsHelper.
     */
    public static void handleCallMethodSelected(@NonNull final BaseKandyActivity activity, @NonNull final GsmContact contact,
                                                final String number, @NonNull final GsmContact.CallType callType)
    {

        switch (callType)
        {
            case GSM_VOICE_CALL:
                CallHelper.callNumber(contact.getUserId().getName(), activity, false, true);
                break;

            case FRING_VIDEO_CALL:
            case FRING_VOICE_CALL:
                if (BlockContactsHelper.isCallAllowed(contact, activity))
                {
                    LogManager.info("CallHelper:handleCallMethodSelected:  contact: " + contact);
                }
                else
                {
                    ContactsActionsHelper.establishVoipCall(contact.isOnline() ? contact.getUserId().getName() : number,
                            (callType == GsmContact.CallType.FRING_VIDEO_CALL), activity, contact.getDisplayName(), true);
                }
                break;
            case FRING_OUT_CALL:
                GoogleAnalyticsManager.trackEvent(ReportCategory.USER_ACTIONS, CallEvent.DIAL_FRINGOUT, "Dialer screen", 0);

                String outgoingAltName = contact.getAltName();
                GsmContact outgoingContact = contact;

                String finalDestination = number;
                boolean isOnlyFringCallMethod = FeatureConfig
                        .getBoolean2("featureEnable_makeOnlyfringCallsForAllUsers");

                // When all three flags hold and the contact has an alternative name, the
                // destination is converted to international form and the contact is looked up
                // again by those digits, keeping the original contact if none is found.
                if (FeatureConfig.getBoolean2("featureShow_display_number_without_normalization")
                        && (isOnlyFringCallMethod) && !TextUtils.isEmpty(outgoingAltName)
                        && FeatureConfig.getBoolean2("featureEenable_use_default_country_code_for_normalization"))
                {
                    finalDestination = getInternationalNumber(number);

                    outgoingContact = ContactFactory.resolveContact(CallHelper.stripLeadingPlus(finalDestination));
                    if (outgoingContact == null)
                    {
                        outgoingContact = contact;
                    }
                    // The alternative name is copied onto the resolved contact so the out call
                    // still shows it; this changes that object, which may be the contact passed
                    // in.
                    outgoingContact.setAltName(outgoingAltName);
                }

                ContactsActionsHelper.callNumber(outgoingContact, TServiceId.EfringOut, activity, finalDestination,
                        activity.getSupportFragmentManager());

                break;
            default:
                break;
        }
    }

    /**
     * True only for an exact string match against "Call_automaticGSMNumbers", so a number written
     * with a plus or spaces does not match an entry without them. Empty input is false without
     * reading the list.
     */
    public static boolean isAutomaticGsmNumber(@NonNull String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return false;
        }

        List<String> automaticGsmNumbers = FeatureConfig.getStringList("Call_automaticGSMNumbers");

        for (String automaticGsmNumber : automaticGsmNumbers)
        {
            if (number.equals(automaticGsmNumber))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same exact-match test against "Call_automaticPSTNNumbers".
     */
    public static boolean isAutomaticPstnNumber(@NonNull String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return false;
        }

        List<String> automaticPstnNumbers = FeatureConfig.getStringList("Call_automaticPSTNNumbers");

        for (String AutomaticPstnNumber : automaticPstnNumbers)
        {
            if (number.equals(AutomaticPstnNumber))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * International form without its first character, e.g. "+4412" gives "4412"; a null or empty
     * result from getInternationalNumber is passed through.
     */
    @Nullable
    public static String getInternationalNumberDigits(@NonNull final String phoneNumber)
    {
        String number = getInternationalNumber(phoneNumber);
        if (TextUtils.isEmpty(number))
        {
            return number;
        }

        return number.substring(1, number.length());
    }

    /**
     * With "featureEnable_normalizeNumber" off, or a number already starting with a plus, the
     * input is returned unchanged. Otherwise the first matching international prefix is replaced
     * by a plus, e.g. with prefix "00" the number "00441234" gives "+441234" without the country
     * prefix; any other number gets a plus and the country phone prefix in front.
     */
    @Nullable
    public static String getInternationalNumber(@NonNull String dialTo)
    {
        if (TextUtils.isEmpty(dialTo))
        {
            LogManager.error("CallHelper:getInternationanlNumber empty dialTo parametr");
            return null;
        }
        String internationalNumber;

        if (!FeatureConfig.getBoolean2("featureEnable_normalizeNumber"))
        {
            internationalNumber = dialTo;
        }
        else
        {
            String countyCode = getCountryPhonePrefix();
            if (dialTo.startsWith("+"))
            {
                internationalNumber = dialTo;
            }
            else
            {
                List<String> internationalNumberPreffix = FeatureConfig
                        .getStringList("international_call_number_preffix");

                if (internationalNumberPreffix != null)
                {
                    // The list is checked in its order and the first match wins, so with both "0"
                    // and "00" listed, whichever comes first decides.
                    for (String preffix : internationalNumberPreffix)
                    {
                        if (dialTo.startsWith(preffix))
                        {
                            return "+" + dialTo.substring(preffix.length(), dialTo.length());
                        }
                    }
                }

                // Example with country prefix "44": "0123" gives "+44123" when
                // "remove_leading_zero_on_number" is on and "+440123" when it is off; "123" gives
                // "+44123".
                if ((dialTo.startsWith("0")))
                {
                    if (FeatureConfig.getBoolean2("remove_leading_zero_on_number"))
                    {
                        internationalNumber = dialTo.substring(1, dialTo.length());
                    }
                    else
                    {
                        internationalNumber = dialTo;
                    }
                    LogManager.info("CallHelper:getInternationanlNumber:  " + countyCode);
                    internationalNumber = "+" + countyCode + internationalNumber;
                }
                else
                {
                    LogManager.info("CallHelper:getInternationanlNumber:  " + countyCode);
                    internationalNumber = "+" + countyCode + dialTo;
                }
            }
        }

        return internationalNumber;
    }

    /**
     * Country prefix saved in the start preferences under "COUNTRY_PHONE_PREFIX", falling back to
     * "default_country_phone_prefix"; it is read on each call, so a changed preference applies at
     * once.
     */
    private static String getCountryPhonePrefix()
    {
        return KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_PHONE_PREFIX",
                FeatureConfig.getString("default_country_phone_prefix"));
    }


    @Nullable
    public static String normalizePstnNumber(String normalized)
    {
        normalized = GsmContact.normalizePhoneNumber(normalized);
        // The number is left as it is when it is no longer than "pstn_call_number_min_length",
        // when the format setting is NONE, or when it is an automatic cellular or toll-free
        // number.
        boolean isNormalized = normalized.length() <= FeatureConfig.getInt("pstn_call_number_min_length")
                || FeatureConfig.PhoneNumberFormat.NONE.toString()
                .equals(FeatureConfig.getString("pstn_normalizationFormat")) || CallHelper.isAutomaticGsmNumber(normalized) || isTollFreeNumber(normalized);

        // Otherwise E164 gives international digits without a plus and any other format the plus
        // form. Example with minimum 6, country prefix "44", number normalization on and leading
        // zeros removed: "0123456789" becomes "44123456789" under E164 and "+44123456789"
        // otherwise.
        if (!isNormalized)
        {
            if (FeatureConfig.PhoneNumberFormat.E164.toString().equals(FeatureConfig.getString("pstn_normalizationFormat")))
            {
                normalized = getInternationalNumberDigits(normalized);
            }
            else
            {
                normalized = getInternationalNumber(normalized);
            }
        }

        return normalized;
    }

    /**
     * An empty title leaves the view's current text.
     */
    public static void updateCallTitleText(@NonNull final TextView tvDuration, @NonNull final String callTitle)
    {
        LogManager.info("CallHelper:updateCallTitleText: callTitle: " + callTitle);
        if (!TextUtils.isEmpty(callTitle))
        {
            tvDuration.setText(callTitle);
        }
    }

    /**
     * The PSTN number is shown only for incoming calls with "contacts_showPhoneNumberInCallInfo"
     * on and when it differs from the SIP number without its plus; otherwise the view is hidden.
     * E.g. PSTN "4412" and SIP "+4412" compare equal, so the view is hidden.
     */
    public static void updateIncomeCallNumber(@NonNull final TextView textView, @Nullable final String pstnNumber, final String sipNumber, final boolean isIncoming)
    {
        LogManager.info("CallHelper:updateIncomeCallNumber: view: " + textView + " phoneNumber: " + pstnNumber + " callTitle: " + sipNumber);
        String normalizePstnNumber = CallHelper.stripLeadingPlus(sipNumber);

        if (isIncoming && pstnNumber != null && FeatureConfig.getBoolean2("contacts_showPhoneNumberInCallInfo")
                && !TextUtils.equals(pstnNumber, normalizePstnNumber))
        {
            String newNumber = pstnNumber;
            if (FeatureConfig.getBoolean2("feature_enable_add_plus_to_outgoing_number"))
            {
                // addLeadingPlus only changes digits-only numbers, so formatted numbers are shown
                // as received.
                newNumber = CallHelper.addLeadingPlus(newNumber);
            }
            textView.setVisibility(View.VISIBLE);
            textView.setText(newNumber);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a single leading plus; "++1" gives "+1".
     */
    @NonNull
    public static String stripLeadingPlus(@NonNull String s)
    {
        String result;
        if (s.startsWith("+"))
        {
            result = s.substring(1);
        }
        else
        {
            result = s;
        }

        return result;
    }

    /**
     * Adds a plus only when the string is all digits; "123" gives "+123", while "+123" and "12-3"
     * are unchanged.
     */
    @NonNull
    public static String addLeadingPlus(@NonNull String s)
    {
        if (s != null && TextUtils.isDigitsOnly(s) && !s.startsWith("+"))
        {
            s = "+" + s;
        }

        return s;
    }

    /**
     * Keeps the part before "@", e.g. "12345@host" gives "12345", then adds a plus when it is a
     * phone number that neither starts with zero nor is toll-free, so national numbers beginning
     * with zero keep their form.
     */
    @NonNull
    public static String getDisplayNumber(@NonNull String remoteAddress)
    {
        String remote;

        int delimeterPosition = remoteAddress.indexOf("@");
        if (delimeterPosition != -1)
        {
            remote = remoteAddress.substring(0, delimeterPosition);
        }
        else
        {
            remote = remoteAddress;
        }

        if (!PhoneNumberValidator.isNotPhoneNumber(remote) && !remote.startsWith("0") && !CallHelper.isTollFreeNumber(remote))
        {
            remote = CallHelper.addLeadingPlus(remote);
        }
        return remote;
    }

    /**
     * Out-call title for a destination, using the non-dialer wording for the domestic case.
     */
    public static int getFringOutLogTitleRes(@NonNull final String destination)
    {
        PreviewHost phoneNumber = DialPlanFactory.createNumber(destination);
        return resolveCallLogTitleRes(phoneNumber, R.string.method_fring_out, false);
    }

    public static int getCallLogTitleRes(@NonNull final String destination, int defaultTitle)
    {
        PreviewHost phoneNumber = DialPlanFactory.createNumber(destination);
        return resolveCallLogTitleRes(phoneNumber, defaultTitle, false);
    }

    public static int getCallLogTitleResForDestination(PreviewHost phoneNumber, int defaultTitle)
    {
        return resolveCallLogTitleRes(phoneNumber, defaultTitle, false);
    }

    /**
     * A destination-type title is chosen only when
     * "featureShow_destination_type_in_call_log_title" is on and the number parsed; any type other
     * than INTERNATIONAL counts as domestic, and isDialerCall picks the dialer wording for that
     * case only. Otherwise defaultTitle is returned.
     */
    private static int resolveCallLogTitleRes(@Nullable PreviewHost phoneNumber, int defaultTitle, boolean isDialerCall)
    {
        if (phoneNumber != null)
        {
            if (FeatureConfig.getBoolean2("featureShow_destination_type_in_call_log_title"))
            {
                if (!DialPlanFactory.NumberType.INTERNATIONAL.equals(phoneNumber.getCallback()))
                {
                    return isDialerCall ? R.string.log_call_fring_out_domestic_for_dialer : R.string.log_call_fring_out_domestic;
                }
                else
                {
                    return R.string.log_call_fring_out_international;
                }
            }
        }

        return defaultTitle;
    }

    /**
     * A digits-only destination gets a plus before parsing, so "4412" is parsed as "+4412"; an
     * unparsed number gives false.
     */
    public static boolean isInternationalNumber(@NonNull final String destination)
    {
        String converted = addLeadingPlus(destination);
        PreviewHost phoneNumber = DialPlanFactory.createNumber(converted);

        return phoneNumber != null && DialPlanFactory.NumberType.INTERNATIONAL.equals(phoneNumber.getCallback());
    }

    /**
     * True when the number starts with any non-empty configured toll-free prefix; an empty number,
     * or a missing or empty list, gives false.
     */
    public static boolean isTollFreeNumber(@NonNull String number)
    {
        List<String> tollFreePrefixes = FeatureConfig.getStringList("toll_free_prefix_list");
        if (tollFreePrefixes != null && tollFreePrefixes.size() > 0)
        {
            if (!number.isEmpty())
            {
                for (String prefix : tollFreePrefixes)
                {
                    if (!prefix.isEmpty() && number.startsWith(prefix))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With an international prefix, the rest must start with one of the regulated country codes,
     * which is then cut off; without a prefix the whole number is kept. The remaining national
     * number must be non-empty and shorter than "max_length_for_voip_regulations". Example with
     * prefix "00", country "49" and maximum 8: "00491234" leaves "1234" and is true, "00331234" is
     * false, and "1234" is true.
     */
    public static boolean isVoipRegulatedNumber(@NonNull String destination)
    {
        List<String> countriesForVoipRegulations = FeatureConfig.getStringList("countries_for_voip_regulations");
        int maxLengthForVoipRegulations = FeatureConfig.getInt("max_length_for_voip_regulations");
        String nationalNumber = destination;
        boolean domesticPrefixFound = false;
        boolean found = false;

        String internationalPrefix = getInternationalPrefix(destination);
        if (!TextUtils.isEmpty(internationalPrefix))
        {
            found = true;
            nationalNumber = destination.substring(internationalPrefix.length());
        }

        if (found && !nationalNumber.isEmpty() && countriesForVoipRegulations != null && !countriesForVoipRegulations.isEmpty())
        {
            // Only the first matching country code in list order is removed.
            for (String prefix : countriesForVoipRegulations)
            {
                if (nationalNumber.startsWith(prefix))
                {
                    nationalNumber = nationalNumber.substring(prefix.length());
                    domesticPrefixFound = true;
                    break;
                }
            }
        }

        if (found)
        {
            if (!domesticPrefixFound)
            {
                return false;
            }
        }

        return (nationalNumber.length() < maxLengthForVoipRegulations && nationalNumber.length() > 0);
    }

    /**
     * One-button alert; dismissing it does nothing else.
     */
    public static void showLowNetworkDialog(Context activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.call_helper_low_network_dialog_title);
        builder.setMessage(R.string.call_helper_low_network_dialog_message);
        builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First configured international prefix the destination starts with, in list order, or the
     * empty string when none match or the list is missing or empty.
     */
    @NonNull
    public static String getInternationalPrefix(@NonNull String destination)
    {
        List<String> internationalPrefixes = FeatureConfig.getStringList("international_call_number_preffix");
        if (!destination.isEmpty() && internationalPrefixes != null && !internationalPrefixes.isEmpty())
        {
            for (String prefix : internationalPrefixes)
            {
                if (destination.startsWith(prefix))
                {
                    return prefix;
                }
            }
        }

        return "";
    }


    /**
     * The plus is dropped first. A matching international prefix is cut off and the remainder
     * returned as is, without adding a zero; otherwise the country prefix is cut off if present
     * and a zero added if missing. Example with country "44" and prefix "00": "+442071234" gives
     * "02071234", while "00442071234" gives "442071234".
     */
    @Nullable
    public static String getNationalNumber(@NonNull final String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            LogManager.error("CallHelper:getNationalNumber empty dialTo parametr");
            return null;
        }
        String number = phoneNumber.startsWith("+") ? phoneNumber.substring(1) : phoneNumber;
        List<String> internationalNumberPreffix =
                FeatureConfig.getStringList("international_call_number_preffix");

        if (internationalNumberPreffix != null)
        {
            for (String preffix : internationalNumberPreffix)
            {
                if (number.startsWith(preffix))
                {
                    return number.substring(preffix.length(), number.length());
                }
            }
        }

        String countyCode = getCountryPhonePrefix();
        if (number.startsWith(countyCode))
        {
            number = number.substring(countyCode.length());
        }

        return (number.startsWith("0")) ? number : "0" + number;
    }

    /**
     * The same number in international digits, the second key form a contact lookup tries; null
     * for no address.
     */
    @Nullable
    public static String toAlternativeAddress(@Nullable final String address)
    {
        // A digits-only address gets a plus first, so getInternationalNumber keeps it and the
        // result is the same digits; an address that already has a plus just loses it, and other
        // forms go through normalization.
        return TextUtils.isEmpty(address) ? null : getInternationalNumberDigits(addLeadingPlus(address));
    }

    /**
     * The national number without its leading zero, the last key form a contact lookup tries; null
     * for no address.
     */
    @Nullable
    public static String toFallbackAddress(@Nullable final String address)
    {
        return TextUtils.isEmpty(address) ? null : getNationalNumberWithoutZero(address);
    }

    /**
     * Same steps as getNationalNumber, but the final form has no leading zero: with country "44",
     * "+4402071234" gives "2071234". The international-prefix case returns the remainder
     * unchanged, as there.
     */
    @Nullable
    public static String getNationalNumberWithoutZero(@NonNull final String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            LogManager.error("CallHelper:getNationalNumberWithoutZero empty dialTo parametr");
            return null;
        }
        String number = phoneNumber.startsWith("+") ? phoneNumber.substring(1) : phoneNumber;
        List<String> internationalNumberPreffix =
                FeatureConfig.getStringList("international_call_number_preffix");

        if (internationalNumberPreffix != null)
        {
            for (String preffix : internationalNumberPreffix)
            {
                if (number.startsWith(preffix))
                {
                    return number.substring(preffix.length(), number.length());
                }
            }
        }

        String countyCode = getCountryPhonePrefix();
        if (number.startsWith(countyCode))
        {
            number = number.substring(countyCode.length());
        }

        return (number.startsWith("0")) ? number.substring(1) : number;
    }

    /* -------------------------- PhoneNumber Library helper methods ------------------------------*/


    public static String formatInternational(String phoneNumberString)
    {
        // Strings PhoneNumberValidator rejects as phone numbers, and numbers that fail to parse,
        // are returned unchanged; others are formatted in libphonenumber's INTERNATIONAL style.
        String formattedNumber = phoneNumberString;

        if (PhoneNumberValidator.isNotPhoneNumber(formattedNumber))
        {
            return formattedNumber;
        }

        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(formattedNumber);

        if (phoneNumber != null)
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }

        return formattedNumber;
    }

    /**
     * Same steps as formatInternational with the NATIONAL style.
     */
    public static String formatNational(String phoneNumberString)
    {
        String formattedNumber = phoneNumberString;

        if (PhoneNumberValidator.isNotPhoneNumber(formattedNumber))
        {
            return formattedNumber;
        }

        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(formattedNumber);

        if (phoneNumber != null)
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }

        return formattedNumber;
    }

    /**
     * Keeps only diallable characters, then parses against the region libphonenumber maps to the
     * stored country prefix. A parse failure gives null; the prefix must be numeric, since
     * Integer.parseInt throws otherwise and nothing here catches it.
     */
    private static Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumberString)
    {
        Phonenumber.PhoneNumber phoneNumber;

        String normalizedNumString = PhoneNumberUtil.normalizeDiallableCharsOnly(phoneNumberString);
        String countryPrefix = getCountryPhonePrefix();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryPrefix));

        try
        {
            phoneNumber = phoneUtil.parse(normalizedNumString, countryCode);
        }
        catch (NumberParseException e)
        {
            phoneNumber = null;
        }

        return phoneNumber;
    }

    /**
     * True only when parsing succeeds and libphonenumber judges the number valid.
     */
    public static boolean isValidPhoneNumber(String phoneNumberString)
    {
        Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(phoneNumberString);

        if (phoneNumber != null)
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            return phoneUtil.isValidNumber(phoneNumber);
        }

        return false;
    }

    /**
     * Prepends a code to an 8-character destination: the first 3 characters of an 11-character
     * user number or the first 4 of a 12-character one, e.g. user "12312345678" and destination
     * "87654321" give "12387654321". Any other length leaves the destination unchanged.
     */
    public static String addDefaultRegionCode(String currentUser, String destination)
    {
        LogManager.info("CallHelper:addDefaultRegionCode ");
        String convertedDest = destination;

        if (convertedDest.length() == 8)
        {
            LogManager.info("CallHelper:addDefaultRegionCode: srcNumber: " + currentUser + " destNumber: " + destination);
            if (currentUser.length() == 11)
            {
                String countryRegionCode = currentUser.substring(0, 3);
                LogManager.info("CallHelper:addDefaultRegionCode: srcNumber length 11, Country+region code: " + countryRegionCode);
                convertedDest = countryRegionCode + convertedDest;
            }
            else if (currentUser.length() == 12)
            {
                String countryRegionCode = currentUser.substring(0, 4);
                LogManager.info("CallHelper:addDefaultRegionCode: srcNumber length 12, Country+region code: " + countryRegionCode);
                convertedDest = countryRegionCode + convertedDest;
            }
        }

        return convertedDest;
    }

    /**
     * Starts from the call's own type. Only with "featureEnable_fringCallsForAll" on, when the
     * contact for the call's user id is found and offline and the cleaned raw CLI presentation
     * resolves to a contact that is also offline, the result is replaced by IN or PSTN depending
     * on call.m().
     */
    public static com.ixroto.kandy.call.core.spi.CallType resolveCallType(com.ixroto.kandy.api.services.calls.KandyCall call)
    {
        com.ixroto.kandy.call.core.spi.CallType result = call.d();

        if (FeatureConfig.getBoolean2("featureEnable_fringCallsForAll"))
        {
            GsmContact inCallContact = ContactsManager.getContactByUserId(new UserId(call.e().a(),
                    TServiceId.EOFServiceId), ContactsManager.ContactBuildMode.NONE);

            if (inCallContact != null && !inCallContact.isOnline())
            {
                String rawCLIPresentation = call.e().b();
                String dest = rawCLIPresentation.replaceAll("[^[\\+#*0-9]]", "");

                if (!TextUtils.isEmpty(dest))
                {
                    GsmContact destinationContact = ContactFactory.resolveContact(CallHelper.stripLeadingPlus(dest));
                    if (destinationContact != null && !destinationContact.isOnline())
                    {
                        result = call.m() ? com.ixroto.kandy.call.core.spi.CallType.IN : com.ixroto.kandy.call.core.spi.CallType.PSTN;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same as makeCall, but the activity stays open after the call.
     */
    public static void callNumberDefault(String pnumber, @NonNull final Activity activity)
    {
        callNumber(pnumber, activity, false, true);
    }
}
