/*
 * Static helpers behind the contact actions. Call paths resolve the contact's user id, rebuilding
 * the contact from the database when needed, and stop during a GSM call or when
 * BlockContactsHelper.isCallAllowed returns true. They then hand the calls service's result to
 * openCallScreen, which makes it CallManager's active call and starts the call screen. run either
 * runs an action now or posts it to the main looper, and the Checked variants first hold the
 * active call. Chat actions end in openTimeline, and deletes confirm, work off the main thread and
 * report back on it.
 */
package com.talsatix.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.CallMediaType;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.CallManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.call.action.CallActionListener;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.db.FavoritesTable;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.FringersLocationActivity;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.frag.PhonesListFragment;
import com.talsatix.ui.listeners.PhonesListListener;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.UserProfileActivity;

import java.util.ArrayList;

/**
 * The actions a contact offers from every list, card and toolbar: calls (app, video, out), chat
 * and timeline, profile, location, invite and delete. Overloads taking a BaseKandyActivity-typed
 * {@code startCall} place an audio call; the plain Activity one places a video call.
 */
public final class ContactsActionsHelper {

    private static final String TAG = "ContactsActionsHelper";

    /** Told when the user confirmed a delete. */
    public interface DeleteCallback {
        /**
         * Runs when the positive button is pressed, before the deletion starts.
         */
        void onConfirmed();
    }

    private ContactsActionsHelper() {
    }

    // ---------------------------------------------------------------- calls

    /** Audio call to the contact; the app call for app users, an out call otherwise. */
    public static void startCall(@NonNull GsmContact contact, @NonNull com.tortanor.ui.BaseKandyActivity activity, boolean shouldEnqueue) {
        // Java picks the overload from the static type. An argument typed as BaseKandyActivity,
        // which must be an Activity since it is passed on as one, gets an audio call. The same
        // object held in an Activity variable gets the video call below.
        startVoipCall(contact, activity, false, shouldEnqueue);
    }

    /** Video call to the contact. */
    public static void startCall(@NonNull GsmContact contact, @NonNull Activity activity, boolean shouldEnqueue) {
        startVoipCall(contact, activity, true, shouldEnqueue);
    }

    public static void startAudioCall(@NonNull GsmContact contact, @NonNull Activity activity, boolean shouldEnqueue) {
        startVoipCall(contact, activity, false, shouldEnqueue);
    }

    public static void startVideoCall(@NonNull GsmContact contact, @NonNull Activity activity, boolean shouldEnqueue) {
        startVoipCall(contact, activity, true, shouldEnqueue);
    }

    /** App (voice) call; lets the user pick app call or out call when the contact has several methods. */
    public static void startFringCall(@NonNull GsmContact contact, @NonNull com.tortanor.ui.BaseKandyActivity activity, boolean shouldEnqueue) {
        // Rebuilds the contact from the database by its contact id, after which the user id is
        // read again.
        if (contact.getUserId() == null) {
            contact.buildFromDatabase(contact.getContactId());
        }
        // The user id's name is preferred; without a user id, the primary phone number is used.
        final String number = contact.getUserId() != null ? contact.getUserId().getName() : contact.getPrimaryPhoneNumber();
        if (TextUtils.isEmpty(number)) {
            LogManager.logger.warn(TAG + ":startFringCall contact has no number: " + contact);
            return;
        }
        // With shouldEnqueue the method choice is posted to the main looper and happens after this
        // method returns.
        run(new Runnable() {
            @Override
            public void run() {
                CallHelper.selectCallMethod(activity, number, contact);
            }
        }, shouldEnqueue);
    }

    /** The active call is put on hold first; the new video call starts once the hold succeeded. */
    public static void startCallChecked(@NonNull final GsmContact contact, @NonNull final Activity activity, final boolean shouldEnqueue,
                                        @Nullable final CallActionListener listener) {
        // The video call runs only after a successful hold, or at once when there is no active
        // call.
        holdActiveCallThen(listener, new Runnable() {
            @Override
            public void run() {
                startVoipCall(contact, activity, true, shouldEnqueue);
            }
        });
    }

    /** The active call is put on hold first; the app call starts once the hold succeeded. */
    public static void startFringCallChecked(@NonNull final GsmContact contact, @NonNull final com.tortanor.ui.BaseKandyActivity activity,
                                             final boolean shouldEnqueue, @Nullable final CallActionListener listener) {
        holdActiveCallThen(listener, new Runnable() {
            @Override
            public void run() {
                // Unlike startFringCall, this goes straight to an audio app call through
                // startVoipCall, with no method picker.
                startVoipCall(contact, activity, false, shouldEnqueue);
            }
        });
    }

    /**
     * Calls a number through the given service: EServiceIdUnknown is the phone's own (GSM) call,
     * EfringOut an out (PSTN) call, ESIPServiceId a SIP trunk call, other services an app call.
     * Returns false when there was nothing to call.
     */
    public static boolean callNumber(@NonNull GsmContact contact, TServiceId serviceId, @NonNull Activity activity,
                                     @Nullable String number, @Nullable FragmentManager fm) {
        // Fallback order: the given number, then the first phone entry, then the user id's name.
        // With none of these, the method returns false.
        if (TextUtils.isEmpty(number)) {
            if (!contact.getPhoneEntries().isEmpty()) {
                number = contact.getPhoneEntries().get(0).number;
            } else if (contact.getUserId() != null) {
                number = contact.getUserId().getName();
            }
            if (TextUtils.isEmpty(number)) {
                LogManager.logger.warn(TAG + ":callNumber no number for contact " + contact);
                return false;
            }
        }
        // The phone's own call is placed before the GSM and block checks below.
        if (serviceId == TServiceId.EServiceIdUnknown) {
            CallHelper.callNumberDefault(number, activity);
            return true;
        }
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(activity);
            return false;
        }
        // When isCallAllowed returns true, no call is made, yet the method still reports true.
        if (BlockContactsHelper.isCallAllowed(contact, activity)) {
            // the unblock prompt is shown instead of the call
            return true;
        }
        if (serviceId == TServiceId.EfringOut) {
            String destination = CallHelper.normalizePstnNumber(number);
            // The number is normalized first, and the caller id mode comes from the
            // BLOCK_CALLER_ID preference.
            com.ixroto.kandy.api.services.calls.OutgoingKandyCall call = KandySdk.getServices().getCalls().a(null, destination, getCallerIdType());
            // A display name is passed, so the call screen gets SHOW_PHONE_NUMBER true; out calls
            // here are always audio.
            return openCallScreen(call, activity, false, contact.getDisplayName());
        } else if (serviceId == TServiceId.ESIPServiceId) {
            // A number that cannot become an address is logged in toRecord and gives false.
            UserAddress callee = toRecord(number);
            if (callee == null) {
                return false;
            }
            com.ixroto.kandy.api.services.calls.OutgoingKandyCall call = KandySdk.getServices().getCalls().a(null, callee);
            return openCallScreen(call, activity, false, contact.getDisplayName());
        }
        // Any other service becomes an audio app call, which checks for a GSM call again.
        return establishVoipCall(number, false, activity, contact.getDisplayName(), true);
    }

    /** Like callNumber, after the active call (if any) is put on hold. */
    public static void callNumberChecked(@NonNull final GsmContact contact, final TServiceId serviceId, @NonNull final Activity activity,
                                         @Nullable final String number, @Nullable final FragmentManager fm) {
        // No listener is passed, and callNumber's result is dropped.
        holdActiveCallThen(null, new Runnable() {
            @Override
            public void run() {
                callNumber(contact, serviceId, activity, number, fm);
            }
        });
    }

    /** Out call to one of the contact's numbers; a picker is shown when it has several. */
    public static void callFringOut(@NonNull final GsmContact contact, @NonNull final FragmentManager fm, @NonNull final Activity activity) {
        PhonesListListener listener = new PhonesListListener() {
            @Override
            public void onItemSelected(int id, PhonesListFragment.PhoneChoice phone) {
                // The chosen entry's number goes to callNumber, so an empty one falls back there
                // too.
                callNumber(contact, TServiceId.EfringOut, activity, phone.number, fm);
            }
        };
        // When the picker is shown, the call happens later in the listener and this method ends
        // here.
        if (contact.hasContactId() && ContactLookupHelper.showPhonePickerForContact(contact, false, listener, fm)) {
            return;
        }
        String number = contact.getPrimaryPhoneNumber();
        if (TextUtils.isEmpty(number) && !contact.getPhoneEntries().isEmpty()) {
            number = contact.getPhoneEntries().get(0).number;
        }
        if (TextUtils.isEmpty(number) && contact.getUserId() != null) {
            // "123@domain" becomes "123".
            number = toDisplayNumber(contact.getUserId().getName());
        }
        callNumber(contact, TServiceId.EfringOut, activity, number, fm);
    }

    /**
     * Starts an app call to the destination: creates the outgoing call, makes it the active call and
     * opens the call screen, which establishes it.
     *
     * @return false when the call could not be created
     */
    public static boolean establishVoipCall(@NonNull String destination, boolean isVideo, @NonNull Context context,
                                            @Nullable String displayName, boolean showPhoneNumber) {
        LogManager.logger.debug(TAG + ":establishVoipCall destination=" + destination + " video=" + isVideo);
        // The blocked toast needs an Activity; from another context the call just fails.
        if (CallManager.isInGsmCall()) {
            if (context instanceof Activity) {
                CallHelper.showOperationBlockedToast((Activity) context);
            }
            return false;
        }
        // toRecord logs SdkException and returns null.
        UserAddress callee = toRecord(destination);
        if (callee == null) {
            return false;
        }
        com.ixroto.kandy.api.services.calls.OutgoingKandyCall call = KandySdk.getServices().getCalls().a(callee, getCallType(isVideo));
        // With showPhoneNumber false a null name is passed, which sets SHOW_PHONE_NUMBER false on
        // the call screen.
        return openCallScreen(call, context, isVideo, showPhoneNumber ? displayName : null);
    }

    /** Conference room call: the room's address is dialled as an app call. */
    public static boolean establishVoipCall(@NonNull String destination, boolean isVideo, @NonNull Context context,
                                            boolean isConferenceCall, boolean isForward) {
        LogManager.logger.debug(TAG + ":establishVoipCall conference=" + isConferenceCall + " forward=" + isForward);
        // Conference calls hide the number; isForward only goes to the log, and no display name is
        // passed in either case.
        return establishVoipCall(destination, isVideo, context, (String) null, !isConferenceCall);
    }

    public static CallMediaType getCallType(boolean isVideo) {
        return isVideo ? CallMediaType.VIDEO : CallMediaType.AUDIO;
    }

    /** The caller id is hidden when the user turned on "block caller id". */
    public static PrivacyMode getCallerIdType() {
        // The preference defaults to false, so the caller id is shown unless the user set it.
        boolean blocked = KandyApplication.getInstance().getStartPreferences().getBoolean("BLOCK_CALLER_ID", false);
        return blocked ? PrivacyMode.BLOCKED : PrivacyMode.NONE;
    }

    // ---------------------------------------------------------------- chat and timeline

    public static void startChat(@NonNull final GsmContact contact, @NonNull final Activity activity, boolean shouldEnqueue) {
        run(new Runnable() {
            @Override
            public void run() {
                // This runs inside the runnable, so when the action is posted the rebuild happens
                // later too.
                if (contact.getUserId() == null) {
                    contact.buildFromDatabase(contact.getContactId());
                }
                openTimeline(contact.getUserId(), activity, TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getDisplayName(),
                        TimeLineActivity.TextingMethod.FRING_CHAT, null);
            }
        }, shouldEnqueue);
    }

    public static void openChat(@NonNull GsmContact contact, @NonNull Activity activity, boolean shouldEnqueue) {
        startChat(contact, activity, shouldEnqueue);
    }

    public static void startTimelineForContact(@NonNull GsmContact contact, @NonNull Activity activity, TimelineAdapter.TimelineFilter filter) {
        if (contact.getUserId() == null) {
            contact.buildFromDatabase(contact.getContactId());
        }
        openTimeline(contact.getUserId(), activity, filter, contact.getDisplayName(), null, null);
    }

    public static void startTimelineForUser(@Nullable UserId userId, @NonNull Activity activity, TimelineAdapter.TimelineFilter filter,
                                            @Nullable String displayName) {
        openTimeline(userId, activity, filter, displayName, null, null);
    }

    public static void startTimelineForUserWithType(@Nullable UserId userId, @NonNull Activity activity, TimelineAdapter.TimelineFilter filter,
                                                    @Nullable String displayName, TimeLineActivity.TextingMethod method) {
        openTimeline(userId, activity, filter, displayName, method, null);
    }

    /** A number's timeline runs under the out service. */
    public static void startTimelineForNumber(@NonNull String number, @NonNull Activity activity, TimelineAdapter.TimelineFilter filter,
                                              @Nullable String displayName) {
        // A bare number is wrapped as a user id of the out service.
        openTimeline(new UserId(number, TServiceId.EfringOut), activity, filter, displayName, null, null);
    }

    public static void startTimelineForNumberWithType(@NonNull String number, @NonNull Activity activity, TimelineAdapter.TimelineFilter filter,
                                                      @Nullable String displayName, TimeLineActivity.TextingMethod method) {
        openTimeline(new UserId(number, TServiceId.EfringOut), activity, filter, displayName, method, null);
    }

    /** Opens the chat screen for the user with the extras the chat screen reads. */
    public static void openTimeline(@Nullable UserId userId, @NonNull Context context, @Nullable TimelineAdapter.TimelineFilter filter,
                                    @Nullable String displayName, @Nullable TimeLineActivity.TextingMethod method, @Nullable String didNumber) {
        // Without a user id, nothing opens and only a warning is logged.
        if (userId == null) {
            LogManager.logger.warn(TAG + ":openTimeline no user id");
            return;
        }
        Intent intent = new Intent(context, TimeLineActivity.class);
        // The user id travels as its string form under "buddyUserId"; the filter, name, method and
        // DID extras are added only when they are not null.
        intent.putExtra("buddyUserId", userId.toString());
        if (filter != null) {
            intent.putExtra("INTENT_TIMELINE_VIEW", filter);
        }
        if (displayName != null) {
            intent.putExtra("DisplayNameKey", displayName);
        }
        if (method != null) {
            intent.putExtra("IntentTextingMethod", method.name());
        }
        if (didNumber != null) {
            intent.putExtra("buddyUserDidIn", didNumber);
        }
        // CommHandler gets the user id before the chat screen is started.
        CommHandler.getInstance().setUserId(userId);
        start(context, intent);
    }

    // ---------------------------------------------------------------- profile, location, invite

    public static void openProfile(@NonNull GsmContact contact, @NonNull Context context) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        if (contact.getUserId() != null) {
            // Each extra is added only when known; the display name is always set.
            intent.putExtra("buddyUserId", contact.getUserId().toString());
        }
        if (contact.hasContactId()) {
            intent.putExtra("DeviceContactID", contact.getContactId());
        }
        intent.putExtra("DisplayNameKey", contact.getDisplayName());
        start(context, intent);
    }

    public static void openContactInfo(@NonNull GsmContact contact, @NonNull Context context) {
        openProfile(contact, context);
    }

    /** A contact of the device address book opens there; other contacts open their profile. */
    public static void openContact(@NonNull GsmContact contact, @NonNull Context context) {
        // Only a positive contact id opens the address book: id 42 is appended as "42" to the
        // contacts content URI.
        if (contact.hasContactId() && contact.getContactId() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getContactId())));
            start(context, intent);
        } else {
            openProfile(contact, context);
        }
    }

    public static void openLocation(@NonNull GsmContact contact, @NonNull Activity activity) {
        // The rebuild may still leave no user id; then the USER_ID extra is left out.
        if (contact.getUserId() == null) {
            contact.buildFromDatabase(contact.getContactId());
        }
        Intent intent = new Intent(activity, FringersLocationActivity.class);
        intent.putExtra("userName", contact.getDisplayName());
        if (contact.getUserId() != null) {
            intent.putExtra("USER_ID", contact.getUserId().getName());
        }
        activity.startActivity(intent);
    }

    /** Invites the contact by SMS with the invitation text. */
    public static void sendInvite(@NonNull GsmContact contact, @NonNull Activity activity) {
        // The primary number is tried first, then the first phone entry.
        String number = contact.getPrimaryPhoneNumber();
        if (TextUtils.isEmpty(number) && !contact.getPhoneEntries().isEmpty()) {
            number = contact.getPhoneEntries().get(0).number;
        }
        if (TextUtils.isEmpty(number)) {
            LogManager.logger.warn(TAG + ":sendInvite contact has no number: " + contact);
            return;
        }
        // The number is URI-encoded inside the smsto: address, and sms_body prefills the
        // invitation text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", activity.getString(R.string.invite_to_fring_text));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            LogManager.logger.error(TAG + ":sendInvite no SMS application: " + e);
            Toast.makeText(activity, R.string.invite_to_dnd_failed_message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the device's new-contact screen with the display name filled in. */
    public static void openSelectedBuddyInputDialogToAddDisplayname(TServiceId serviceId, @Nullable String displayName, @NonNull Activity activity) {
        LogManager.logger.debug(TAG + ":openSelectedBuddyInputDialogToAddDisplayname service=" + serviceId);
        // The service id is only logged; the insert screen opens with just the name filled in.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        activity.startActivity(intent);
    }

    /** Asks the presence service for the user's last-seen time. */
    public static void sendGetLastSeen(@NonNull UserId userId, @Nullable com.ixroto.kandy.api.services.i.LastSeenCallback callback) {
        // A user id that gives no record sends nothing, and the callback is not called.
        UserAddress record = UserIdConverter.toKandyRecord(userId);
        if (record == null) {
            return;
        }
        ArrayList<UserAddress> records = new ArrayList<UserAddress>();
        records.add(record);
        KandySdk.getServices().getPresence().a(records, callback);
    }

    // ---------------------------------------------------------------- delete

    public static void deleteContact(@NonNull GsmContact contact, @NonNull FragmentManager fm) {
        deleteContactWithCallback(contact, fm, null);
    }

    public static void deleteContactForActivity(@NonNull final GsmContact contact, @NonNull Activity activity, @NonNull FragmentManager fm,
                                                @Nullable final Runnable onDeleted) {
        // This runs the delete confirmation without a DeleteCallback; onDeleted runs after the
        // deletion.
        confirmDelete(contact, fm, null, onDeleted);
    }

    public static void deleteContactWithCallback(@NonNull GsmContact contact, @NonNull FragmentManager fm, @Nullable DeleteCallback callback) {
        confirmDelete(contact, fm, callback, null);
    }

    private static void confirmDelete(@NonNull final GsmContact contact, @NonNull FragmentManager fm, @Nullable final DeleteCallback callback,
                                      @Nullable final Runnable onDeleted) {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.delete_contact);
        dialog.setMessage(contact.getDisplayName());
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setNegativeButtonText(R.string.cancel_label);
        // The listener is registered before the dialog is shown; neutral and negative do nothing,
        // so cancelling changes nothing.
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                if (callback != null) {
                    callback.onConfirmed();
                }
                // The callback comes before deleteNow, so it cannot rely on the deletion having
                // finished.
                deleteNow(contact, onDeleted);
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show(fm, "delete_contact");
    }

    /** Removes the device contact and its favorite entry on a background thread. */
    private static void deleteNow(@NonNull final GsmContact contact, @Nullable final Runnable onDeleted) {
        // The favorites table is fetched on the calling thread, before the worker starts.
        final FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Raw contacts are removed only for a positive contact id; the favorite entry is
                // removed either way.
                if (contact.hasContactId() && contact.getContactId() > 0) {
                    ContentResolver resolver = KandyApplication.getInstance().getAppContext().getContentResolver();
                    int rows = resolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contact.getContactId())});
                    LogManager.logger.debug(TAG + ":deleteContact removed raw contacts: " + rows);
                }
                favoritesTable.deleteContactAsync(contact, new FavoritesTable.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (onDeleted != null) {
                            // onDeleted is posted to the main thread whatever the success value.
                            new Handler(Looper.getMainLooper()).post(onDeleted);
                        }
                    }
                });
            }
        }).start();
    }

    // ---------------------------------------------------------------- conversions

    /** The user part of an address ("123@domain" gives "123"). */
    public static String toDisplayNumber(@Nullable String userName) {
        if (userName == null) {
            return null;
        }
        int at = userName.indexOf('@');
        // Text without '@' comes back unchanged, and "@x" gives an empty string.
        return at < 0 ? userName : userName.substring(0, at);
    }

    /** The number of a user id name as it is stored on a contact: user part with a leading plus. */
    public static String toRecordUri(@NonNull String userName) {
        // The user part from toDisplayNumber is passed through CallHelper.addLeadingPlus.
        return CallHelper.addLeadingPlus(toDisplayNumber(userName));
    }

    /** The record of an address "user@domain", or null when the text is no such address. */
    @Nullable
    public static UserUri toKandyRecord(@Nullable String address) {
        if (address == null) {
            return null;
        }
        try {
            // An address the UserUri constructor rejects gives null instead of an exception.
            return new UserUri(address);
        } catch (KandyGeneralException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- internals

    private static void startVoipCall(@NonNull GsmContact contact, @NonNull Activity activity, boolean isVideo, boolean shouldEnqueue) {
        if (contact.getUserId() == null) {
            contact.buildFromDatabase(contact.getContactId());
        }
        // The user id is still missing after the rebuild, so there is nothing to dial.
        if (contact.getUserId() == null) {
            LogManager.logger.warn(TAG + ":startCall contact has no user id: " + contact);
            return;
        }
        if (BlockContactsHelper.isCallAllowed(contact, activity)) {
            return;
        }
        // Destination and name are read now, so a posted action uses the values from the time of
        // the request.
        final String destination = contact.getUserId().getName();
        final String displayName = contact.getDisplayName();
        run(new Runnable() {
            @Override
            public void run() {
                // Placed with showPhoneNumber true, so the contact's display name reaches the call
                // screen.
                establishVoipCall(destination, isVideo, activity, displayName, true);
            }
        }, shouldEnqueue);
    }

    private static boolean openCallScreen(@Nullable com.ixroto.kandy.api.services.calls.OutgoingKandyCall call, @NonNull Context context, boolean isVideo,
                                          @Nullable String displayName) {
        // This guards every path: a null call from the calls service becomes a false result.
        if (call == null) {
            LogManager.logger.error(TAG + ":openCallScreen the call was not created");
            return false;
        }
        CallManager callManager = KandyApplication.getInstance().getCallManager();
        // The call is registered as CallManager's active call before its screen starts.
        callManager.updateActiveCall(call);
        Intent intent = new Intent(context, CallManager.getCallScreenActivityClass());
        intent.putExtra("IS_SEND_VIDEO", isVideo);
        // SHOW_PHONE_NUMBER is true exactly when a display name was passed in.
        intent.putExtra("SHOW_PHONE_NUMBER", displayName != null);
        start(context, intent);
        return true;
    }

    @Nullable
    private static UserAddress toRecord(@NonNull String destination) {
        try {
            return new UserAddress(destination);
        } catch (com.ixroto.kandy.api.d.SdkException e) {
            LogManager.logger.error(TAG + ":toRecord bad destination " + destination + ": " + e);
            return null;
        }
    }

    /** Holds the active call when there is one, then runs the action. */
    private static void holdActiveCallThen(@Nullable final CallActionListener listener, @NonNull final Runnable action) {
        final CallManager callManager = KandyApplication.getInstance().getCallManager();
        // With no CallManager or no active call, the action runs at once on the calling thread and
        // the listener hears nothing.
        if (callManager == null || callManager.getActiveCall() == null) {
            action.run();
            return;
        }
        callManager.hold(new CallActionListener() {
            @Override
            public void onStarted() {
                if (listener != null) {
                    listener.onStarted();
                }
            }

            @Override
            public void onRequestSucceeded(final com.ixroto.kandy.api.services.calls.KandyCall call) {
                // the call starts first, from the screen that asked for it (a picker the listener closes)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                        if (listener != null) {
                            listener.onRequestSucceeded(call);
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call, int errorCode, String err) {
                // On a failed hold the action never runs; only the listener is told.
                if (listener != null) {
                    listener.onRequestFailed(call, errorCode, err);
                }
            }
        });
    }

    private static void run(@NonNull Runnable action, boolean enqueue) {
        // Posting puts the action at the end of the main queue, after the current work; otherwise
        // it runs now on the caller's thread.
        if (enqueue) {
            new Handler(Looper.getMainLooper()).post(action);
        } else {
            action.run();
        }
    }

    private static void start(@NonNull Context context, @NonNull Intent intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
