/*
 * Runs multi-party video conference calls: it picks contacts, creates a conference room with
 * invitees through KandySdk, dials the room, and reacts to SDK conference and call-state events.
 * One shared instance holds the current room details, the pending call options, the invitee
 * contacts and the last call state seen for the room. callRoom registers the instance for call
 * notifications. onCallStateChanged then joins the room on the first TALKING state and leaves and
 * unregisters on the first TERMINATED state; resetIfTerminated clears the room only after that
 * terminal state was recorded. Static helpers turn SDK participant info into CallWrapper lists and
 * room titles, and incoming invites are stored as chat messages.
 */
package com.talsatix.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.chats.NewChatMessage;
import com.ixroto.kandy.api.services.calls.CallServiceListener;
import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.conference.ParticipantRemoved;
import com.ixroto.kandy.api.services.conference.ParticipantUnheld;
import com.ixroto.kandy.api.services.conference.ParticipantUnmuted;
import com.ixroto.kandy.api.services.conference.ParticipantVideoDisabled;
import com.ixroto.kandy.api.services.conference.ParticipantVideoEnabled;
import com.ixroto.kandy.api.services.conference.ConferenceRoomInfo;
import com.ixroto.kandy.api.services.conference.RoomDetailsCallback;
import com.ixroto.kandy.api.services.conference.RoomRemoved;
import com.ixroto.kandy.api.services.conference.SuccessfulInvitees;
import com.ixroto.kandy.api.services.conference.ParticipantActionsCallback;
import com.ixroto.kandy.api.services.conference.RoomCreatedCallback;
import com.ixroto.kandy.api.services.conference.ConferenceInvite;
import com.ixroto.kandy.api.services.conference.InviteResultCallback;
import com.ixroto.kandy.api.services.conference.ConferenceInviteesInfo;
import com.ixroto.kandy.api.services.conference.ConferenceOrientation;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantImpl;
import com.ixroto.kandy.api.services.conference.ParticipantActionInfo;
import com.ixroto.kandy.api.services.conference.ParticipantCallState;
import com.ixroto.kandy.api.services.conference.ConferenceInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceRoom;
import com.ixroto.kandy.api.services.conference.ConferenceRoomDetails;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantActionParams;
import com.ixroto.kandy.api.services.conference.ParticipantAction;
import com.ixroto.kandy.api.services.conference.ConferenceInviteType;
import com.ixroto.kandy.api.services.conference.NameDisplayMode;
import com.ixroto.kandy.api.services.conference.ParticipantJoined;
import com.ixroto.kandy.api.services.conference.ParticipantLeft;
import com.ixroto.kandy.api.services.conference.ParticipantMuted;
import com.ixroto.kandy.api.services.conference.ParticipantNameChanged;
import com.talsatix.BaseActivity;
import com.talsatix.CallManager;
import com.talsatix.ChatMessage;
import com.talsatix.ContactFactory;
import com.talsatix.GroupParticipant;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.util.AppConfig;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.GroupsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatInviteByCallEvent;
import com.talsatix.event.ChatInviteEvent;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.util.ServiceMessage;
import com.talsatix.util.TimeUtils;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.MultiPartiVideoCallSettingsActivity;
import com.tortanor.ui.SelectContactActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both call-service and conference callbacks, and keeps all room state in instance
 * fields, so callers must go through getInstance rather than hold separate copies.
 */
public final class MultiPartyConferenceManager extends BaseActivity implements CallServiceListener, com.ixroto.kandy.api.services.conference.ConferenceListener {

    /**
     * Set on the first getInstance call; no code here assigns it again or clears it.
     */
    private static MultiPartyConferenceManager sInstance = null;

    /**
     * Last KandyCallState seen for a call whose callee matches the current room; it lets join and
     * leave run only on the change into TALKING or TERMINATED. It is null before the first
     * matching state and after resetIfTerminated.
     */
    @Nullable
    private KandyCallState previousCallState;

    /**
     * Created lazily by updateRoom and set back to null by resetIfTerminated; getConferenceRoom
     * reads the room through roomDetails.d(), and addParticipantToRoomDetails appends to
     * roomDetails.b().
     */
    @Nullable
    private ConferenceRoomDetails roomDetails;
    /**
     * Set by createRoomAndInvite and callRoom; onCallStateChanged later reads getName() for the
     * join request and isEnabled() to decide whether the pin is sent as DTMF.
     */
    private CallOptions pendingCallOptions;
    /**
     * Contacts to invite when a new room is created; filled by setParticipants or from the loaded
     * group, and may stay null.
     */
    ArrayList<GsmContact> participants; //list of participants
    /**
     * Set true when the group load task finishes, even when the group had no participant list.
     */
    protected boolean groupLoaded;
    /**
     * Written on the background thread of the group load task and read in its onPostExecute.
     */
    @Nullable
    protected GroupRecord group;
    /**
     * A non-null groupId alone lets createRoomAndInvite go ahead, with an empty contact list built
     * into the invitees when participants is null.
     */
    @Nullable
    private UserId groupId;

    /**
     * Synchronized lazy creation, so concurrent first calls cannot build two instances and
     * register twice with KandySdk.getServices().getConference().
     */
    public static synchronized MultiPartyConferenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new MultiPartyConferenceManager();
        }

        return sInstance;
    }


    /**
     * Private, so getInstance is the only way to build the instance and the SDK registration below
     * happens once.
     */
    private MultiPartyConferenceManager(){
        // Hands this instance to KandySdk.getServices().getConference().a so the conference callbacks below
        // (onInviteRecieved, onParticipant*, onConferenceRoomRemoved) reach it.
        KandySdk.getServices().getConference().a(this);
    }

    /**
     * opens the contact selection screen to start a Multi Party Video conference Call
     */
    public static void openContactSelectionScreenToCreateMPVCall(){

        // Any active VoIP or GSM call blocks the picker; showInCallDialogIfNeeded has already
        // shown the warning by the time this returns.
        if(showInCallDialogIfNeeded()){
            LogManager.logger.debug("FringMultiPartyConferenceManager:openContactSelectionScreenToCreateMPVCall:  cant start mpv call during another call");
            return;
        }

        LogManager.logger.debug("FringMultiPartyConferenceManager:openContactSelectionScreenToCreateMPVCall:  starting MPV call process");
        Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), SelectContactActivity.class);
        // When the feature flag is on, the picker uses the restricted FRING_CONTACTS display mode;
        // otherwise it lists all contacts.
        ContactListAdapter.DisplayMode mode = FeatureConfig.getBoolean2("featureShow_fringersOnlyForMPV") ? ContactListAdapter.DisplayMode.FRING_CONTACTS : ContactListAdapter.DisplayMode.ALL_CONTACTS;
        intent.putExtra("CONTACTS_VIEW", mode.toString());
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.NEW_MPV_CALL.toString());
        intent.putExtra("NewChatSelectContact", true);
        // The picker's cap is the full configured maximum, since a new call has no participants
        // yet.
        intent.putExtra("MAX_PARTICPANTS", FeatureConfig.getInt("multi_party_video_max_participants"));
        intent.putExtra("selectContactFromRemoteAB", FeatureConfig.getBoolean2("contacts_showRemoteOnly"));
        // The activity is started from the application context rather than an Activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KandyApplication.getInstance().getAppContext().startActivity(intent);
    }

    /**
     * Unlike the new-call path, this neither checks for an active call nor adds NEW_TASK, because
     * it starts from the caller's Activity.
     */
    public static void openInviteToMPVCall(int currentPartiicipants, @NonNull Activity activity){
        // Seats left in the call: with a configured maximum of 8 and 3 current participants, the
        // picker allows 5 more.
        int remaining = FeatureConfig.getInt("multi_party_video_max_participants") - currentPartiicipants;

        Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), SelectContactActivity.class);
        intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.INVITE_TO_MPV_CALL.toString());
        intent.putExtra("NewChatSelectContact", true);
        intent.putExtra("MAX_PARTICPANTS", remaining);
        intent.putExtra("selectContactFromRemoteAB", FeatureConfig.getBoolean2("contacts_showRemoteOnly"));

        activity.startActivity(intent);
    }

    /**
     * initiates a Multi Party Video conference Call for a group
     * @param groupId - the UserId of the group
     * @param enabled - the enabled flag of the call options
     */
    public final void startMPVCallForGroup(@Nullable final UserId groupId, final boolean enabled) {

        // A null group id stops here with a log and a dialog, and no field is changed.
        if(groupId == null){
          LogManager.logger.error("FringMultiPartiVideoCallManager:initiateMPVCallBack:  starting MPV call back process failed missing grop Id");
            DialogHelper.postMessageDialog("Create MPV Failed", "starting MPV call back process failed missing grop Id");
            return;
        }

        LogManager.logger.debug("FringMultiPartiVideoCallManager:initiateMPVCallBack:  starting MPV call back process for group Id " + groupId );

        // Stored before the asynchronous load so that createRoomAndInvite, reached later through
        // the settings screen, sees a group id.
        this.groupId = groupId;

        // The database read runs in doInBackground off the UI thread; onPostExecute runs on the UI
        // thread, turns the group members into contacts and then opens the settings screen.
        final AsyncTask loadGroupTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                GroupsTable groupsTable = (GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
                group = groupsTable.getGroupById(groupId.getName(), true);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                groupLoaded = true;
                // group.getParticipants() may be null; in that case participants keeps whatever
                // value it had before.
                List<GroupParticipant> participantsList = group.getParticipants();

                if (participantsList != null){
                    // A fresh list replaces the old one, so members of a previously loaded group
                    // do not carry over.
                    participants = new ArrayList<GsmContact>();

                    for(GroupParticipant participant : participantsList){
                        UserId participantUserId = participant.getUserId();
                        // Each member's UserId is turned into a GsmContact and filled in from that
                        // same id.
                        GsmContact contact = new GsmContact(participantUserId);
                        contact.buildFromUserId(participantUserId);
                        participants.add(contact);
                    }
                } else {
                    LogManager.logger.error("FringMultiPartiVideoCallManager:initiateMPVCallBack:  starting MPV call back process failed to load group participants "+groupId.getName());
                    // The failure is only reported by toast; the settings screen below still
                    // opens.
                    DialogHelper.postToast("failed to load group participants");
                }

                // Always reached, so the user gets the settings screen whether or not members were
                // loaded.
                startMPVCall(enabled);
                super.onPostExecute(o);
            }
        };

        // THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks, while plain execute()
        // queues it behind them on the serial executor.
        if (AppConfig.useThreadPoolExecutor) {
            loadGroupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadGroupTask.execute();
        }
    }

    /**
     * A new room will be created, because callExistingRoom is false.
     */
    public final void startMPVCall(boolean enabled) {
        startMPVCallWithOptions(false, enabled);
    }

    /**
     * Opens the call settings screen, where the user names himself and picks video and speaker.
     * Its Continue dials the room already stored in roomDetails when callExistingRoom is true, or
     * creates and invites a room first; enabled is the screen's initial video choice.
     */
    public final void startMPVCallWithOptions(boolean callExistingRoom, boolean enabled){
        // The most recent activity must be a BaseKandyActivity, or this cast throws.
        BaseKandyActivity baseActivity = (BaseKandyActivity) KandyApplication.getInstance().getRecentActivity();

        Intent settings = new Intent(baseActivity, MultiPartiVideoCallSettingsActivity.class);
        settings.putExtra(MultiPartiVideoCallSettingsActivity.IS_VIDEO_ENABLED, enabled);
        settings.putExtra(MultiPartiVideoCallSettingsActivity.EXISTING_CONFERENCE, callExistingRoom);
        baseActivity.startActivity(settings);
    }

    /**
     * The given list is copied into a new ArrayList, so later changes to the caller's list do not
     * reach participants.
     */
    public final void setParticipants(@NonNull List<GsmContact> groupParticipants) {
        if(participants != null) {
            // The old list is emptied before it is replaced, which also empties it for anyone
            // still holding that reference.
            participants.clear();
        }

        this.participants = new ArrayList<GsmContact>(groupParticipants);
    }

    /**
     * Needs a group id or a non-empty participant list, or it toasts and reports code 0 to the
     * callback. On success it stores the room and its invitees, dials the room and then reports
     * success. If createdRoom.c() is empty, neither the call nor the success callback happens.
     */
    public final void createRoomAndInvite(@NonNull final CallOptions options, @Nullable final OperationCallback callback, @NonNull final BaseKandyActivity ctx ) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:createRoomEndInvite:  ");

        if (groupId != null || (participants != null && !participants.isEmpty())){
            // Stored now so the options are already set if call-state changes arrive before
            // callRoom runs.
            pendingCallOptions = options;

            final ConferenceInviteesInfo invitees = buildInviteesObject(participants != null ? participants : new ArrayList<GsmContact>());
            // The pin is the inverse of the invite-by-call flag: with the flag on, the room has no
            // pin and online invitees go into the call-invite list in buildInviteesObject.
            boolean pinRequired = !FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call");

            if(!pinRequired) {
                LogManager.logger.debug("FringMultiPartyConferenceManager.createRoomEndInvite: invite by call feature is enabled, pin must be disabled for room");
            }

            ConferenceOrientation orientation = new ConferenceOrientation(ConferenceOrientation.OrientationMode.PORTRAIT, ConferenceOrientation.OrientationStatus.DYNAMIC);

            // Arguments are the pin requirement, NameDisplayMode.NONE, the invitees built above,
            // and a portrait, dynamic orientation; the result comes back on one of the two
            // callback methods.
            KandySdk.getServices().getConference().a(pinRequired, NameDisplayMode.NONE, invitees, orientation, new RoomCreatedCallback() {
                @Override
                public void a(@Nullable ConferenceRoomInfo createdRoom, SuccessfulInvitees inviteesSuccessfull, com.ixroto.kandy.api.services.h.FailedInvitees failedInvites) {
                    LogManager.logger.debug("FringMultiPartyConferenceManager.createRoomEndInvite: onRequestSuceeded:  createdRoom = " + createdRoom + " inviteesSeccess = " + inviteesSuccessfull + " failedInvite = " + failedInvites);

                    // updateRoom has to run first: it creates roomDetails when null, so the next
                    // line can attach the invitees.
                    updateRoom(createdRoom);
                    roomDetails.a(invitees);
                    if(!TextUtils.isEmpty(createdRoom.c())) {
                        // callRoom reads the room just stored through getConferenceRoom, and it
                        // still refuses if another call started in the meantime.
                        callRoom(options, ctx);
                        if (callback != null) {
                            callback.a();
                        }
                    }
                }

                @Override
                public void a(int responseCode, String err) {
                    // On failure no room is stored and nothing is dialed; only the callback hears
                    // about it.
                    LogManager.logger.error("FringMultiPartyConferenceManager.createRoomEndInvite(...)onRequestFailed:  responseCode = " + responseCode + " err = " + err);
                    if (callback != null) {
                        callback.a(responseCode, err);
                    }
                }
            });
        }else{
            DialogHelper.postToast("Failed to create MPV");
            if (callback != null) {
                callback.a(0, "Failed to create MPV");
            }
        }


    }

    /**
     * Sorts contacts into four lists. Online contacts give a UserAddress, which goes to the
     * call-invite list when the invite-by-call flag is on and to the chat-invite list otherwise.
     * An offline contact gives its first getPhoneNumbers entry to inviteeEmails or, failing that,
     * the first non-empty phone entry number to inviteePhones. For example, with the flag off,
     * online A goes to the chat list, offline B with numbers to inviteeEmails, and offline C with
     * no numbers is dropped.
     */
    @NonNull private static ConferenceInviteesInfo buildInviteesObject(@NonNull  List<GsmContact> contactsToInvite){

        ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> inviteeRecordsForChatInvite = new ArrayList<com.ixroto.kandy.api.services.calls.UserAddress>();
        ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> inviteeRecordsForCallInvite = new ArrayList<com.ixroto.kandy.api.services.calls.UserAddress>();
        ArrayList<String> inviteeEmails = new ArrayList<String>();
        ArrayList<String> inviteePhones = new ArrayList<String>();

        for(GsmContact contact : contactsToInvite) {
            if (contact.isOnline() ) {
                UserId userid = contact.getUserId();
                com.ixroto.kandy.api.services.calls.UserAddress kandyAddress = UserIdConverter.toKandyRecord(userid);
                // The flag is read again for each online contact, so it must agree with the value
                // createRoomAndInvite used for pinRequired.
                if(FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call")){
                    LogManager.logger.debug("FringMultiPartyConferenceManager.createKandyInviteesObject: invite by call feature is enabled");
                    inviteeRecordsForCallInvite.add(kandyAddress);
                }else {
                    inviteeRecordsForChatInvite.add(kandyAddress);
                }
            } else {
                if (contact.getPhoneNumbers() != null && !contact.getPhoneNumbers().isEmpty() ) {
                    inviteeEmails.add(contact.getPhoneNumbers().get(0));
                    // Each continue keeps an offline contact in at most one list; a contact that
                    // matches neither check adds nothing.
                    continue;
                }

                if ( contact.getPhoneEntries() != null && !contact.getPhoneEntries().isEmpty() && !TextUtils.isEmpty(contact.getPhoneEntries().get(0).number) ) {
                    String phone = contact.getPhoneEntries().get(0).number;
                    inviteePhones.add(phone);
                    continue;
                }
            }
        }

        // All four lists are set even when empty, each through its own setter.
        ConferenceInviteesInfo invitees = new ConferenceInvitees();
        invitees.d(inviteeEmails);
        invitees.c(inviteePhones);
        invitees.b(inviteeRecordsForChatInvite);
        invitees.a(inviteeRecordsForCallInvite);



        return invitees;
    }

    @Nullable
    public static ConferenceRoomInfo parseRoomFromString(final String roomJsonString){

        final ConferenceRoomInfo room = new ConferenceRoom();

        try {
            final JSONObject roomJson = new JSONObject(roomJsonString);
            room.a(roomJson);
            return room;
        } catch (JSONException e) {
            LogManager.logger.error("FringMultiPartyConferenceManager:getRoomFromString:  " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * tries to create a call to the conference room
     * @param options - call options
     * @param ctx - the base activity context
     */

    public final void callRoom(@NonNull CallOptions options, @NonNull final BaseKandyActivity ctx ) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:callRoom:  mRoomDetails = " + roomDetails);

        ConferenceRoomInfo room = getConferenceRoom();

        if (room != null && !TextUtils.isEmpty(room.b())) {
            if(showInCallDialogIfNeeded()){
                LogManager.logger.error("FringMultiPartyConferenceManager:callRoom:  cant start mpv call during another call ");
                return;
            }

            KandyApplication.getInstance().getCallManager().registerNotificationListener(this);
            pendingCallOptions = options;

            boolean conferenceCall = true;
            boolean isForward = false;
            // onCallStateChanged matches incoming states by comparing the callee against this same
            // room.c(), which ties the dialed call to the room.
            ContactsActionsHelper.establishVoipCall(room.c(), pendingCallOptions.isEnabled(), ctx, conferenceCall, isForward);

        } else {
            LogManager.logger.debug( "FringMultiPartyConferenceManager:callRoom:  getConferenceRoom() = " + getConferenceRoom());
            // Shown when no room is stored or the room's b() is empty; pendingCallOptions stays
            // unchanged.
            DialogHelper.postToast(ctx.getString(R.string.mpv_settings_failed_to_load_roomDetails));
        }

    }

    /**
     * Joins an existing room: it stores the given room and opens the settings screen with
     * callExistingRoom true and the enabled flag starting false. Nothing happens if a call is
     * already active.
     */
    public final void callConferenceRoom(ConferenceRoomInfo room){

        LogManager.logger.debug("FringMultiPartyConferenceManager:callConferenceRoom:  room = " + room);

        if(showInCallDialogIfNeeded()){
            LogManager.logger.error("FringMultiPartyConferenceManager:callConferenceRoom:  cant start mpv call during another call ");
            return;
        }

        updateRoom(room);

        startMPVCallWithOptions(true, false);

    }

    /**
     * Tries to read the id as an SDK UserAddress. If that throws SdkException or gives no UserId,
     * the id becomes a CONTACT-type UserId and is also added as a phone number. The returned
     * contact is never null.
     */
    @Nullable private static GsmContact convertParticipantIdToContact(final String participantId) {

        boolean isKandyUser = false;
        UserId userId;

        try {

            final com.ixroto.kandy.api.services.calls.UserAddress userUri = new com.ixroto.kandy.api.services.calls.UserAddress(participantId);
            userId = UserIdConverter.fromKandyRecord(userUri);

        } catch (com.ixroto.kandy.api.d.SdkException e) {

            LogManager.logger.debug("FringMultiPartyConferenceManager:convertParticipantIdToGsmContact:  exception = " + e);
            userId = null;
        }

        if(userId!=null){
            isKandyUser = true;
        }else{
            // From here on the participant is treated as a plain phone contact, not a synced
            // account.
            userId = new UserId(participantId, UserIdConverter.serviceIdOf(com.ixroto.kandy.api.services.calls.UserAddressType.CONTACT));
        }

        GsmContact contact = new GsmContact(userId);
        contact.setSyncAccount(isKandyUser);

        if (!isKandyUser) {
            // Inside this branch isKandyUser is false, so the number is always added as MOBILE
            // with the flag false.
            contact.addPhoneNumber(participantId,
                    isKandyUser ? GsmContact.PhoneType.PHONE : GsmContact.PhoneType.MOBILE,
                    isKandyUser, userId);
        }

        return contact;
    }

    /**
     * The first call creates roomDetails; later calls reuse the same object and pass the new room
     * to roomDetails.a.
     */
    public final void updateRoom(ConferenceRoomInfo createdRoom) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:updateRoom: room: " + createdRoom + " mRoomDetails = " + roomDetails);

        if(roomDetails == null) {
            roomDetails = new ConferenceRoomDetails();
        }

        roomDetails.a(createdRoom);
    }

    /**
     * Null when roomDetails is null or holds no room; callers that chain .b() on the result need a
     * stored room.
     */
    @Nullable private ConferenceRoomInfo getConferenceRoom() {
        if(roomDetails != null && roomDetails.d() != null) {
            return roomDetails.d();
        }else{
            LogManager.logger.error("FringMultiPartyConferenceManager:getConferenceRoom:  mRoomDetails = " + roomDetails );
            return null;
        }
    }

    /**
     * True only when a room is stored and its c() equals the given value exactly; a null argument
     * gives false.
     */
    public final boolean isInMPVCallWith(String to) {

        final ConferenceRoomInfo room = getConferenceRoom();

        LogManager.logger.debug("FringMultiPartyConferenceManager:isInMPVCallWith:  number = " + to + " mRoom = " + room);

        return (room != null && room.c() != null && room.c().equals(to));
    }

    /**
     * Clears the room only when the last recorded state is TERMINATED; in any other state,
     * including null, the room and state are kept.
     */
    public final void resetIfTerminated() {

        LogManager.logger.debug("FringMultiPartyConferenceManager:finishMPVCall:  mPrevState = " + previousCallState);

        if (previousCallState == KandyCallState.TERMINATED){
            LogManager.logger.debug("FringMultiPartyConferenceManager:resetManager: set mPrevState = null & mRoomDetails = null");
            previousCallState = null;
            roomDetails = null;
        }
    }




    @Nullable
    public final ConferenceRoomDetails getRoomDetails(){
        return roomDetails;
    }

    @NonNull
    public static List<CallWrapper> toParticipantList(@NonNull com.ixroto.kandy.api.services.h.ConferenceDetailsInfo roomDetails) {
        ArrayList<CallWrapper> participants = new ArrayList<>();
        List<String> administrators = roomDetails.c();

        for(com.ixroto.kandy.api.services.h.ConferenceParticipantInfo participant : roomDetails.b()){
            CallWrapper wrapper = new CallWrapper(participant);

            if(administrators.contains(participant.b())){
                wrapper.markHandled();
            }

            participants.add(wrapper);
        }

        return participants;
    }

    /**
     * For two or fewer ids the signed-in user shows as the "you" string; for more ids the user is
     * left out. For example, with my id "me", ["me","bob"] gives "You, Bob" and ["me","bob","ann"]
     * gives "Bob, Ann". The trailing ", " is cut off, and an empty result gives the default
     * conference title.
     */
    public static String buildGroupTitle(@NonNull List<String> participantIdList) {

        String recipientName;
        StringBuilder sb = new StringBuilder();
        String myId = KandyApplication.getInstance().getUsername();

        for (String participantId : participantIdList) {

            // Contacts are built even for the signed-in user, whose name is then replaced by the
            // "you" string.
            GsmContact contact = getInstance().convertParticipantIdToContact(participantId);
            contact.buildFromUserId(contact.getUserId());

            if (myId.equals(participantId)) {
                recipientName = KandyApplication.getInstance().getAppContext().getString(R.string.group_details_you);
            } else {
                recipientName = contact.getDisplayName();
            }

            if (participantIdList.size() <= 2 && recipientName.equals(KandyApplication.getInstance().getAppContext().getString(R.string.group_details_you)) ){
                sb.append(KandyApplication.getInstance().getAppContext().getString(R.string.group_details_you));
                sb.append(", ");
            }else if(!myId.equals(participantId)){
                sb.append(recipientName);
                sb.append(", ");
            }

        }

        // Every append adds ", ", so a non-empty builder is always at least two characters long
        // and the cut removes exactly that final separator.
        if (sb.length() >= 2){
            return sb.substring(0, sb.length() - 2);
        } else if (sb.length() == 0) {
            sb.append(KandyApplication.getInstance().getAppContext().getString(R.string.mpv_call_log_default_conference_title));
        }

        return sb.toString();
    }

    /**
     * Asks for the current room's details and adds each reported participant b() to roomDetails,
     * skipping ones already there. A failure is only logged. It needs a stored room.
     */
    public final void loadAndSaveRoomDetails(){
        KandySdk.getServices().getConference().a(getConferenceRoom().b(), new RoomDetailsCallback() {
            @Override
            public void a(@NonNull com.ixroto.kandy.api.services.h.ConferenceDetailsInfo roomDetailes) {
                LogManager.logger.debug("FringMultiPartyConferenceManager.loadAndSaveRoomDetailes().new KandyMultiPartyConferenceRoomDetailsListener() {...}:onRequestSuceeded:  roomDetails = " +  roomDetailes);

                for(com.ixroto.kandy.api.services.h.ConferenceParticipantInfo call : roomDetailes.b()){
                    addParticipantToRoomDetails(call.b());
                }
            }

            @Override
            public void a(int responseCode, String err) {
                LogManager.logger.debug("FringMultiPartyConferenceManager.loadAndSaveRoomDetailes().new KandyMultiPartyConferenceRoomDetailsListener() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * Sends the same details request as loadAndSaveRoomDetails but does not touch roomDetails. It
     * gives the listener a CallWrapper list built by toParticipantList, or the error code and
     * text.
     */
    public final void fetchRoomDetails(@NonNull final CallListener listener){

        KandySdk.getServices().getConference().a(getConferenceRoom().b(), new RoomDetailsCallback() {

            @Override public void a(@NonNull com.ixroto.kandy.api.services.h.ConferenceDetailsInfo roomDetailes) {
                LogManager.logger.debug("FringMultiPartyConferenceManager.getRoomDetailes(...).new KandyMultiPartyConferenceRoomDetailsListener() {...}:onRequestSuceeded:  roomDetails = " +  roomDetailes);

                List<CallWrapper> participants = toParticipantList(roomDetailes);

                listener.onCallsChanged(participants);

            }

            @Override public void a(final int responseCodeStataus, final String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager.getRoomDetailes(...).new KandyMultiPartyConferenceRoomDetailsListener() {...}:onRequestFailed:  responseCode = " + responseCodeStataus + " err = " + err );
                listener.onError(responseCodeStataus, err);
            }
        });


    }

    @Nullable
    public static ConferenceRoomDetails parseRoomDetails(@Nullable String json) {

        ConferenceRoomDetails details = new ConferenceRoomDetails();

        if (json == null) {
            LogManager.logger.warn("FringMultiPartyConferenceManager:parseRoomDetails:  roomJsonString = null");
            return null;
        }

        JSONObject roomDetailsJson = null;

        try {
            roomDetailsJson = new JSONObject(json);
        } catch(JSONException e) {
            LogManager.logger.warn("OutgoingVideoConferenceCallEvent:loadRoomDetails: " + e.getLocalizedMessage());
        }

        if(roomDetailsJson != null) {
            details.a(roomDetailsJson);
            return details;
        } else {
            LogManager.logger.warn("OutgoingVideoConferenceCallEvent:loadRoomDetails:  roomDetailsJson = " + roomDetailsJson);
        }

        return null;
    }

    /**
     * Uses the same sorting rules as room creation and sends the invitees to the current room;
     * both results are only logged. It needs a stored room.
     */
    public final void inviteParticipants(@NonNull List<GsmContact> contactsToInvite) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:inviteParticipants:  contactsToInvite = " + contactsToInvite);

        final ConferenceInviteesInfo invitees = buildInviteesObject(contactsToInvite);

        KandySdk.getServices().getConference().a(getConferenceRoom().b(), invitees, new InviteResultCallback() {

            @Override public void a(SuccessfulInvitees successfullInviteesList, com.ixroto.kandy.api.services.h.FailedInvitees failedInviteesList) {
                LogManager.logger.debug("FringMultiPartyConferenceManager:onRequestSuceeded:  successfullInvitees = " + successfullInviteesList + " failedInvitees = " + failedInviteesList);
            }

            @Override public void a(final int responseCodeStataus, final String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onRequestFailed:  responseCode = " + responseCodeStataus + " err = " + err );
            }
        });

    }

    /**
     * performs an action on all the call participants except the current user
     * @param actionType - the action type
     * @param participantIdList - the list of participants
     * @param listener - the call back
     */
    public final void performControlActionOnAllParticipants(ParticipantAction actionType, @NonNull List<CallWrapper> participantIdList,final ParticipantActionsCallback listener) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:performControlActionOnAllParticipants: actionType: " + actionType + " participantList: " + participantIdList + " listener: " + listener);

        ArrayList<ParticipantActionInfo> paramList = new ArrayList<ParticipantActionInfo>();

        final List<CallWrapper> participantList = participantIdList;

        for(CallWrapper wrapper : participantList) {

            String id = wrapper.getCall().b();

            if(!KandyApplication.getInstance().getUsername().equals(id)){
                paramList.add(new ConferenceParticipantActionParams(id, actionType));
            }
        }

        KandySdk.getServices().getConference().a(getConferenceRoom().b(), paramList, listener);
    }

    /**
     * performs an action on a single participant
     * @param actionType - the action type
     * @param participantId - the id of the participant
     * @param listener - the call back
     */
    public final void performControlActionOnParticipant(ParticipantAction actionType, String participantId, final ParticipantActionsCallback listener) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:performControlActionOnParticipant: actionType: " + actionType + " participantId: " + participantId + " listener: " + listener);

        ArrayList<ParticipantActionInfo> paramList = new ArrayList<ParticipantActionInfo>();

        paramList.add(new ConferenceParticipantActionParams(participantId, actionType));

        KandySdk.getServices().getConference().a(getConferenceRoom().b(), paramList, listener);
    }

    /**
     * True when every participant other than the signed-in user is in INCOMING state. An empty
     * list or one holding only the user gives true; a single other participant in any other state
     * gives false.
     */
    public static boolean allOthersIncoming(@NonNull List<CallWrapper> participantIdList) {

        boolean allInComing = true;

        for(CallWrapper wrapper : participantIdList) {

            com.ixroto.kandy.api.services.h.ConferenceParticipantInfo call = wrapper.getCall();

           if(!KandyApplication.getInstance().getUsername().equals(call.b()) && call.d() != ParticipantCallState.INCOMING){
                allInComing = false;
            }
        }

        return allInComing;
    }

    /**
     * Returns the handled mark of the first entry whose id equals the signed-in username, or false
     * when the user is not in the list.
     */
    public static boolean isSelfMuted(@NonNull List<CallWrapper> participantIdList) {

        for(CallWrapper wrapper : participantIdList){

            com.ixroto.kandy.api.services.h.ConferenceParticipantInfo call = wrapper.getCall();

            if(KandyApplication.getInstance().getUsername().equals(call.b())){
                return wrapper.isHandled();
            }
        }

        return false;
    }

    /**
     * Adds a participant id to roomDetails.b() only when it is not already there, using a linear
     * scan on b() equality. It does nothing when no room details are stored.
     */
    private void addParticipantToRoomDetails(String participantId) {
        if (roomDetails == null) {
            LogManager.logger.debug("FringMultiPartyConferenceManager:addParticipantToRoomDetails:  mRoomDetails = " + roomDetails);
            return;
        }

        List<com.ixroto.kandy.api.services.conference.ConferenceParticipant> calls = roomDetails.b();

        boolean hasParticipant = false;

        for (com.ixroto.kandy.api.services.h.ConferenceParticipantInfo call : calls) {
            if (call.b().equals(participantId)) {
                hasParticipant = true;
                break;
            }
        }

        if (!hasParticipant) {
            roomDetails.b().add(new ConferenceParticipantImpl(participantId));
        }
    }

    /**
     * handles a received conference invite
     */
    @Override
    public void onInviteRecieved(@NonNull ConferenceInvite inviteEvent) {

        final ServiceMessage serviceMessage = new ServiceMessage(inviteEvent.b().toString());

        LogManager.logger.debug("FringMultiPartyConferenceManager:onInviteRecieved conferenceId: " +  inviteEvent.k().b());

        serviceMessage.subject = ChatInviteByCallEvent.buildInviteJson(inviteEvent.k());
        serviceMessage.date = TimeUtils.toDate(inviteEvent.c());
        serviceMessage.enabled = inviteEvent.e();
        serviceMessage.userId  = UserIdConverter.fromKandyRecord(inviteEvent.h());

        GsmContact contact = ContactFactory.resolveContact(serviceMessage.userId, null);
        ChatMessage chatMessage = new ChatMessage(contact, serviceMessage);
        chatMessage.setOutgoing(false);

        // The attached SDK message is an empty custom message whose type string marks it as an
        // invite.
        final com.ixroto.kandy.api.services.chats.MessageWithProperties messageProperties = com.ixroto.kandy.api.services.c.CustomMessageFactory.a(null, "", "application/invite");
        chatMessage.setKandyMessage(new NewChatMessage(null, messageProperties));
        chatMessage.setCallInvite(inviteEvent.k().f() == ConferenceInviteType.CALL);

        KandyApplication.getInstance().getImManager().addMessage(chatMessage);
    }

    /**
     * Performs operations on different call states changes.
     *
     * @param callState - call state received.
     * @param call      - the current call.
     */
    @Override
    public void onCallStateChanged(@NonNull final KandyCallState callState, @NonNull com.ixroto.kandy.api.services.calls.KandyCall call) {

        LogManager.logger.debug("FringMultiPartyConferenceManager:onCallStateChanged:  state = " + callState + " call =" + call + " getConferenceRoom() = " +  getConferenceRoom());

        if ((call.e() == null) || (getConferenceRoom() == null) || !call.e().b().equals(getConferenceRoom().c())) {
            LogManager.logger.warn("FringMultiPartyConferenceManager:onCallStateChanged:  Callee =  "  + call.e() + " RoomNumber = " + (getConferenceRoom() != null ? getConferenceRoom().c() : null));
        } else {



            switch (callState) {

                case TALKING:
                    if(previousCallState != KandyCallState.TALKING) {
                        // The join request uses the name from pendingCallOptions, so callRoom or
                        // createRoomAndInvite must have set it before the call reaches TALKING.
                        KandySdk.getServices().getConference().a(getConferenceRoom().b(), pendingCallOptions.getName(), new OperationCallback() {

                            @Override public void a(int responseCode, String err) {
                                LogManager.logger.error("FringMultiPartyConferenceManager:joinRoom KandyResponseListener() {...}:onRequestFailed:" + responseCode + " - " + err);
                            }

                            @Override public void a() {
                                LogManager.logger.debug("FringMultiPartyConferenceManager:joinRoom KandyResponseListener() {...}:onRequestSucceded:  ");
                                if (previousCallState != null) {
                                    if (roomDetails != null) {
                                        loadAndSaveRoomDetails();
                                        // The pin is sent as DTMF only when the call options are
                                        // not enabled.
                                        if (!pendingCallOptions.isEnabled()) {
                                            sendRoomPinCode();
                                        }
                                    }
                                }

                            }
                        });
                    }
                    break;
                case TERMINATED: {
                    if(previousCallState != KandyCallState.TERMINATED) {

                        KandySdk.getServices().getConference().a(getConferenceRoom().b(), new OperationCallback() {
                            @Override
                            public void a(int responseCode, String err) {
                                LogManager.logger.error("FringMultiPartyConferenceManager:leaveRoom KandyResponseListener() {...}:onRequestFailed:" + responseCode + " - " + err);
                            }

                            @Override public void a() {
                                LogManager.logger.debug("FringMultiPartyConferenceManager:leaveRoom KandyResponseListener() {...}:onRequestSucceded:  ");
                            }
                        });

                        // Unregistering here pairs with the registration in callRoom; it happens
                        // right after the leave request, without waiting for its result.
                        KandyApplication.getInstance().getCallManager().unregisterNotificationListener(this);
                    }
                    break;
                }
                default:
                    break;
            }
            // Recorded after the switch, so each comparison above sees the state from the previous
            // matching notification.
            previousCallState = callState;
        }
    }

    /**
     * sends the room pin code digit by digit as DTMF tones
     */
    private void sendRoomPinCode() {
        String pinCode = getConferenceRoom().d();

        if (!TextUtils.isEmpty(pinCode) && TextUtils.isDigitsOnly(pinCode)) {
            for (int index = 0; index < pinCode.length(); index++) {
                char digit = pinCode.charAt(index);
                KandyApplication.getInstance().getCallManager().sendDtmf(digit);
            }
            return;
        }

        LogManager.logger.error("FringMultiPartyConferenceManager:sendRoomPinCode:  wrong pin code");
    }

    /**
     * shows the already in call dialog if needed
     * @return true if a call is already in progress, false otherwise
     */
    private static boolean showInCallDialogIfNeeded() {

        boolean showAlert = ((KandyApplication.getInstance().getCallManager().isInCall()) || (CallManager.isInGsmCall()));

        if(showAlert) {

            BaseHeaderActivity activity = KandyApplication.getInstance().getRecentActivity();

            if(activity != null) {
            CallHelper.showCantMakeCallDialog(activity, KandyApplication.getInstance().getStringResource(R.string.ct_cant_make_a_call_while_in_another_call_message));
            }else{
                LogManager.logger.error("FringMultiPartyConferenceManager:showInCallDialogIfNeeded:  activity = null cant show dialog");
            }
        }

        return showAlert;
    }

    /**
     * No local state changes for mutes; the event goes to event.a with a callback that only logs
     * the outcome.
     */
    @Override
    public void onParticipantMute(@NonNull ParticipantMuted event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantMute: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantMute:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantMute:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    @Override
    public void onParticipantUnMute(@NonNull ParticipantUnmuted event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantUnMute: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantUnMute:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantUnMute:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * Adds event.j() to the room details and drops the cached bitmap keyed by event.i(), but only
     * when event.i() equals the stored room's b(). The event is passed to event.a in every case.
     */
    @Override
    public void onParticipantJoinedRoom(@NonNull ParticipantJoined event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantJoinedRoom: " + event);

        String roomID = (roomDetails != null && roomDetails.d() != null) ? roomDetails.d().b() : null;

        if(event != null && event.i() != null && event.i().equals(roomID)) {
            String participantName = event.j();
            addParticipantToRoomDetails(participantName);
            ImageDownloader.getBitmapCache().remove(event.i());
        }

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantJoinedRoom:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantJoinedRoom:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    @Override
    public void onParticipantLeftRoom(@NonNull ParticipantLeft event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantLeftRoom: " + event);
        // Unlike the join handler, this does not check the room and leaves roomDetails unchanged;
        // it only drops the cached bitmap keyed by event.i().
        ImageDownloader.getBitmapCache().remove(event.i());

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantLeftRoom:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantLeftRoom:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * Name changes are not applied to roomDetails; the event is only passed on to event.a.
     */
    @Override
    public void onParticipantNameChanged(@NonNull ParticipantNameChanged event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantNameChanged: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantNameChanged:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantNameChanged:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * Video state is not stored here; both video handlers only pass the event to event.a.
     */
    @Override
    public void onParticipantVideoEnabled(@NonNull ParticipantVideoEnabled event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantVideoEnabled: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantVideoEnabled:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantVideoEnabled:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    @Override
    public void onParticipantVideoDisabled(@NonNull ParticipantVideoDisabled event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantVideoDisabled: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantVideoDisabled:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantVideoDisabled:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * Hold and unhold events only log and pass the event to event.a; no call or room state
     * changes.
     */
    @Override
    public void onParticipantHold(@NonNull com.ixroto.kandy.api.services.conference.ParticipantHeld event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantHold: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantHold:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantHold:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    @Override
    public void onParticipantUnHold(@NonNull ParticipantUnheld event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantUnHold: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantUnHold:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantUnHold:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * The removed participant stays in roomDetails; the event is only passed on to event.a.
     */
    @Override
    public void onParticipantRemoved(@NonNull ParticipantRemoved event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onParticipantRemoved: " + event);

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onParticipantRemoved:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onParticipantRemoved:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }

    /**
     * With the invite-by-call flag on, it marks the first stored invite-by-call event whose
     * conference id matches event.i() (ignoring case) as EXPIRED, both on the object and in the
     * events table. The event is then passed to event.a whether or not the flag is on.
     */
    @Override
    public void onConferenceRoomRemoved(@NonNull RoomRemoved event) {
        LogManager.logger.debug("FringMultiPartyConferenceManager:onConferenceRoomRemoved: " + event);

        if(FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call")) {
            final EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);

            // Every returned event is cast to ChatInviteByCallEvent, and the loop stops at the
            // first match, so at most one invite is expired.
            for (BaseEvent chatInviteByCallEvent : EventsTable.getChatInviteByCallEvents()) {
                String conferenceId = ((ChatInviteByCallEvent) chatInviteByCallEvent).getConferenceId();
                if (conferenceId != null && conferenceId.equalsIgnoreCase(event.i())) {
                    chatInviteByCallEvent.setInviteStatus( ChatInviteEvent.ValidityState.EXPIRED.toInt() );
                    eventsTable.updateInviteStatus(chatInviteByCallEvent.getUuid(), ChatInviteEvent.ValidityState.EXPIRED.toInt());
                    break;
                }
            }
        }

        event.a(new OperationCallback() {
            @Override public void a() {
                LogManager.logger.debug( "FringMultiPartyConferenceManager:onConferenceRoomRemoved:markAsReceived::onRequestSucceded:  ");
            }

            @Override public void a(final int responseCode, String err) {
                LogManager.logger.error("FringMultiPartyConferenceManager:onConferenceRoomRemoved:markAsReceived:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
            }
        });
    }


    /**
     * These remaining CallServiceListener callbacks are required by the interface but do nothing;
     * only onCallStateChanged drives the conference state.
     */
    @Override
    public void onIncomingCall(com.ixroto.kandy.api.services.calls.IncomingKandyCall holdableCall) {
        // Do nothing
    }

    @Override public void onVideoStateChanged(com.ixroto.kandy.api.services.calls.KandyCall call, boolean isRemoteVideoChannelOpen, boolean isRemoteVideoChannelMuted) {

    }

    @Override
    public void onMediaStateChanged(com.ixroto.kandy.api.services.calls.KandyCall call, com.ixroto.kandy.api.services.d.MediaConnectionState mediaState) {
        // Do nothing
    }

    @Override
    public void onGSMCallIncoming(com.ixroto.kandy.api.services.calls.KandyCall call, String clientName) {
        // Do nothing
    }

    @Override
    public void onGSMCallConnected(com.ixroto.kandy.api.services.calls.KandyCall call, String clientName) {
       // Do nothing
    }

    @Override
    public void onGSMCallDisconnected(com.ixroto.kandy.api.services.calls.KandyCall call, String clientName) {
        // Do nothing
    }

    @Override
    public void onMissedCall(com.ixroto.kandy.api.services.d.MissedCallInfo missedCall) {
        // Do nothing
    }

    @Override
    public void onWaitingVoiceMailCall(com.ixroto.kandy.api.services.d.VoiceMailStatusInfo voiceMailStatus) {
        // Do nothing
    }

}
