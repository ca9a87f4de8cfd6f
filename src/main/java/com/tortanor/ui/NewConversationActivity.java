/*
 * Lets the user pick contacts from a BuddyListFragment and start a chat, an audio call or a video
 * call with them. Selection lives in a MultiSelectManager created in onCreate. Each tap goes
 * through onItemSelected, which toggles the contact, recomputes which action buttons are enabled,
 * refreshes the horizontal strip of chosen contacts and may rebuild the fragment with another
 * display mode. The three buttons branch on selection size. One contact leads to a single chat or
 * call, routed through a did choice when the contact is not online. Several contacts lead to group
 * creation or an MPV conference, each capped by a participant limit read from FeatureConfig. Group
 * creation shows a non-cancelable progress dialog and, on success, opens TimeLineActivity for the
 * new group and finishes.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talsatix.GroupManager;
import com.talsatix.GroupRecord;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.ContactFactory;
import com.talsatix.StatusListener;
import com.talsatix.GsmContact;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsCache;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.dto.DidDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.NumberListAdapter;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the fragment's SelectionListener and as the callback target of its own
 * MultiSelectManager, so taps from the list and from the selected-contact strip end in the same
 * onItemSelected.
 */
public class NewConversationActivity extends MultiSelectionActivity
        implements BuddyListFragment.SelectionListener, MultiSelectManager.Callback<GsmContact> {

    private BuddyListFragment mFragment;
    private ImageButton callBtn;
    private ImageButton videoCallBtn;
    private ImageButton chatBtn;
    private RecyclerView selectedContactList;
    private SelectedContactsAdapter selectedContactListAdapter;
    public static final String MAX_PARTICPANTS = "MAX_PARTICPANTS";
    private SelectContactType mSelectContactType;
    /**
     * Both participant limits are read once, when the activity is constructed. The MPV limit caps
     * conference calls and also decides whether call buttons stay enabled for a large all-online
     * selection.
     */
    private int mMaxParticipantsMPV = FeatureConfig.getInt("multi_party_video_max_participants");
    private int mMaxParticipants = FeatureConfig.getInt("groupChat_maxParticipants");
    /**
     * Number of contacts handed in through the "selectedContacts" extra, added to the current
     * selection when limits are checked. It stays 0 unless the multiple picker and group chats are
     * both enabled.
     */
    private int mAlreadySelected;
    private final boolean mIsGroupChatsEnabled = FeatureConfig.getBoolean2("featureEnable_groupChat");
    private final boolean mIsMPVEnabled = FeatureConfig.getBoolean2("feature_enable_multi_party_video_call");
    /**
     * Progress dialog shown while a group is being created; null when none is showing.
     */
    private @Nullable TransparentProgressDialog mDialog;

    public SelectContactType getSelectContactType() {
        return mSelectContactType;
    }

    /**
     * Starts as the feature flag and is narrowed in onCreate to the select types that allow
     * several contacts. When false, a tap only toggles items if multi-selection is already
     * running.
     */
    private boolean mMultiplePicker = FeatureConfig.getBoolean2("featureEnable_multiplePickerMode");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready everything after this is skipped, so the manager,
        // fragment and buttons all stay unset.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        // Created before the layout and fragment so that fragment callbacks such as
        // getMultiSelectManager and isSelected find it.
        mMultiSelectManager = new MultiSelectManager<>(this, this);

        setContentView(R.layout.new_act_add_favorites);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            setupDrawerContent(navigationView);
        }
        Bundle args = getIntent().getExtras();
        String selectContactTypeString = args.getString("selectContactType");
        // A missing or empty type falls back to NONE, and in that case mMultiplePicker keeps the
        // raw feature flag value without being narrowed.
        if (TextUtils.isEmpty(selectContactTypeString)) {
            LogManager.logger.debug("NewConversationActivity:: you shold not achive this case - add extra INTENT_CONTACT_SELECT_TYPE to the NewConversationActivity intent ");
            mSelectContactType = SelectContactType.NONE;
        } else {
            // Enum.valueOf throws IllegalArgumentException for a name that does not match a
            // SelectContactType constant exactly.
            mSelectContactType = SelectContactType.valueOf(selectContactTypeString);
            mMultiplePicker = mMultiplePicker && isMultipleBySelectContactType();
        }
        // Receives the same Bundle read above; initFragment adds is_show_avatar to it before
        // handing it to the fragment.
        initFragment(args);

        setTitle(R.string.new_conversation_title);
        mTitleFragment.setMode(MenuTopFragment.Mode.DEFAULT);
        mTitleFragment.refresh();
        // Example: with 3 contacts in the extra and a group limit of 10, at most 7 more can be
        // selected before handleGroupChat refuses.
        if(mMultiplePicker && mIsGroupChatsEnabled) {
            List mediaList = (List) getIntent().getSerializableExtra("selectedContacts");
            if(mediaList == null)
                mAlreadySelected = 0;
            else mAlreadySelected = mediaList.size();
        }
        setupToolbarSearchWithHint(R.string.new_conversation_title);
        setupToolbarLogo();
        setupInitiateButtons();
        // Set up last; updateTotal later needs this adapter and the RecyclerView to exist.
        setupSelectedContactList();
    }

    private void setupToolbarLogo()
    {
        Drawable shotCutIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close);
        // SRC_IN keeps the icon's shape from its alpha and replaces its color with the close icon
        // color.
        shotCutIcon.setColorFilter(getResources().getColor(R.color.close_icon_color), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(shotCutIcon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setupSelectedContactList()
    {
        selectedContactList = (RecyclerView) findViewById(R.id.rcylSelectedContacts);
        RecyclerView.LayoutManager layoutManager;
        // Horizontal and not reversed, so new selections appear at the end; updateTotal scrolls
        // there.
        layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        selectedContactList.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        selectedContactList.setItemAnimator(itemAnimator);
        selectedContactListAdapter = new SelectedContactsAdapter(getApplicationContext(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The adapter holds the selected items in the same order as the manager, so
                    // the child position indexes straight into getSelectedItems. Tapping a chip
                    // runs onItemSelected with that contact, toggling it off.
                    int position = selectedContactList.getChildAdapterPosition(view);
                    onItemSelected(mMultiSelectManager.getSelectedItems().get(position));
                // The fragment's list adapter is notified so its own selection marks match the
                // shortened selection.
                if (mFragment != null)
                    if( mFragment.getContactListAdapter() != null)
                    mFragment.getContactListAdapter().notifyDataSetChanged();
            }
        });
        selectedContactList.setAdapter(selectedContactListAdapter);
    }

    private void initFragment(Bundle args)
    {
        // Each call builds a new fragment that replaces the previous one in the container;
        // setContactList uses this to switch display modes.
        mFragment = new BuddyListFragment();
        // Copies the caller's is_show_avatar flag into the fragment arguments, defaulting to
        // false.
        args.putBoolean("is_show_avatar", getIntent().getBooleanExtra(
                "is_show_avatar", false));
        mFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_buddy_list_id, mFragment)
                .commit();
    }

    private void setupInitiateButtons()
    {
        chatBtn = (ImageButton) findViewById(R.id.select_contact_chat_action_btn);
        callBtn = (ImageButton) findViewById(R.id.select_contact_call_action_btn);
        videoCallBtn = (ImageButton) findViewById(R.id.select_contact_video_call_action_btn);
        // Buttons start disabled and only updateSelectionStatus enables them, so the get(0) calls
        // in these handlers run with at least one selected contact.
        chatBtn.setEnabled(false);
        callBtn.setEnabled(false);
        videoCallBtn.setEnabled(false);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than one contact leads to a group chat; otherwise the single selected
                // contact gets a one-to-one chat.
                if (mMultiSelectManager.getSelectedItems().size() > 1) {
                    handleGroupChat();
                } else
                {
                    makeChat(mMultiSelectManager.getSelectedItems().get(0));
                }
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Several contacts make an audio-only MPV call (false); one contact goes through
                // the did-aware audio path.
                if (mMultiSelectManager.getSelectedItems().size() > 1)
                {
                    makeMPVCall(false);
                } else
                {
                    makeAudioCall(mMultiSelectManager.getSelectedItems().get(0));
                }
            }
        });
        videoCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMultiSelectManager.getSelectedItems().size() > 1)
                {
                    makeMPVCall(true);
                } else
                {
                    // A single video call goes straight to startCall, without the did routing used
                    // for audio calls.
                    ContactsActionsHelper.startCall(mMultiSelectManager.getSelectedItems().get(0), (Activity) NewConversationActivity.this, false);
                }
            }
        });
    }

    private void makeMPVCall(boolean isVideoCall) {
        List<GsmContact> selItems = mMultiSelectManager.getSelectedItems();
        // Example: with an MPV limit of 4, 3 selected and 2 already selected gives 5 > 4, so a
        // toast shows the limit and nothing is started.
        if(selItems.size() + mAlreadySelected > mMaxParticipantsMPV) {
            Toast.makeText(this, getString(R.string.select_contact_limit_reached, mMaxParticipantsMPV), Toast.LENGTH_SHORT).show();
            return;
        }
        // Participants are registered before the call is started; the picker then closes because
        // the conference manager owns the call from here.
        MultiPartyConferenceManager.getInstance().setParticipants(selItems);
        MultiPartyConferenceManager.getInstance().startMPVCallWithOptions(false, isVideoCall);
    finish();
    }

    private void makeAudioCall(final GsmContact contact)
    {
        // When this flag is on, every contact takes the direct startCall path, whatever its online
        // state.
        boolean displayPstnOnly = FeatureConfig.getBoolean2("featureEnable_makeOnlyfringCallsForAllUsers");

        if (contact.isOnline() || displayPstnOnly)
        {
            ContactsActionsHelper.startCall(contact, NewConversationActivity.this, false);
        }else
        {
            // For contacts not online with dids available, the contact's did is looked up and
            // stored as its profile. If none results, the user picks one in a dialog. A default
            // entry passes null, otherwise the number without its leading plus is used.
            if (CommLookup.hasDids())
            {

                final DidDTO did = CommLookup.getInstance().getDidForContact(contact);
                contact.setProfile(did);

                if (contact.getProfile() == null)
                {
                    CommLookup.showDidDialog(NewConversationActivity.this, null, getString(R.string.call_from),
                            NumberListAdapter.ListMode.DIALER,
                            new CommLookup.ContactCallback() {
                                @Override
                                public void onDidSelected(DidDTO selected)
                                {
                                    startPSTNCall(contact, selected.isDefault ? null : CallHelper.stripLeadingPlus(selected.did));
                                }
                            });
                }
                else
                {
                    startPSTNCall(contact, did.did);
                }
            }
            else
            {
                // Without any dids the PSTN call is placed with no did number.
                startPSTNCall(contact, null);
            }
        }
    }

    private void makeChat(final GsmContact contact) {
        // Offline contacts get a text timeline; the did choice is only offered when the SMS
        // number-selection flag is on and dids exist. Online contacts open a regular chat.
        if (! contact.isOnline())
        {
            if(FeatureConfig.getBoolean2("feature_enable_selectable_number_before_sending_sms") && CommLookup.hasDids())
            {
                final DidDTO did = CommLookup.getInstance().getDidForContact(contact);
                contact.setProfile(did);

                if (contact.getProfile() == null)
                {
                    CommLookup.showDidDialog(NewConversationActivity.this, null, getString(R.string.sms_from),
                            NumberListAdapter.ListMode.DIALER,
                            new CommLookup.ContactCallback() {
                                @Override
                                public void onDidSelected(DidDTO selected)
                                {
                                    // Same rule as for calls: the default did maps to null, any
                                    // other to its number without the leading plus.
                                    startTimeLineChat(contact, selected.isDefault ? null : CallHelper.stripLeadingPlus(selected.did));
                                }
                            });
                }
                else
                {
                    startTimeLineChat(contact, did.did);
                }
            }
            else
            {
                startTimeLineChat(contact, null);
            }
        }else
        {
            ContactsActionsHelper.startChat(contact, NewConversationActivity.this, false);
        }
    }

    private void startPSTNCall(final GsmContact contact, String didNumber)
    {
        // Expects the contact to have at least one phone entry; only the first is dialed.
        final String outerNumber = contact.getPhoneEntries().get(0).number;
        // The chosen did number, or null, is stored on the contact before callNumber reads it.
        contact.setFringName(didNumber);
        ContactsActionsHelper.callNumber(contact, TServiceId.EfringOut, NewConversationActivity.this,
                outerNumber, getSupportFragmentManager());
    }

    private void startTimeLineChat(final GsmContact contact, String didNumber)
    {
        // The first phone number is normalized and wrapped as an EfringOut UserId, which
        // identifies the timeline opened in TEXT_OUT mode with the chosen did.
        String outerNumber = CallHelper.normalizePstnNumber(contact.getPhoneEntries().get(0).number);
        UserId uid = new UserId(outerNumber, TServiceId.EfringOut);
        ContactsActionsHelper.openTimeline(uid, NewConversationActivity.this, TimelineAdapter.TimelineFilter.ALL,
                contact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT, didNumber);
    }


    private void handleGroupChat() {
        List<GsmContact> selItems = mMultiSelectManager.getSelectedItems();
        // Same limit check as makeMPVCall but against the group chat limit; e.g. limit 5, 4
        // selected plus 2 already selected refuses.
        if(selItems.size() + mAlreadySelected > mMaxParticipants) {
            Toast.makeText(this, getString(R.string.select_contact_limit_reached, mMaxParticipants), Toast.LENGTH_SHORT).show();
            return;
        }
        // Converts each selected GsmContact to a Contact. A missing userId is first reloaded from
        // the database, and a contact still without one is skipped.
        ArrayList<Contact> contacts = new ArrayList<Contact>(selItems.size());
        for(GsmContact item : selItems)
        {
            Contact contact = new Contact();
            contact.dbId = item.getContactId();
            contact.name = item.getDisplayName();
            contact.userId = item.getUserId();
            if(contact.userId == null) {
                item.buildFromDatabase(item.getContactId());
                contact.userId = item.getUserId();
                if(contact.userId == null)
                    continue;
            }
            contact.phone = contact.userId.getName();
            // isHidden carries the contact's online state.
            contact.isHidden = item.isOnline();
            contacts.add(contact);
        }
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("multiple_contact", contacts);
        // A group is only requested when more than one usable contact remains. Example: 3 selected
        // with one lacking a userId leaves 2 and creates a group. 2 selected with one lacking
        // leaves 1, so only the result is set.
        if(contacts.size() > 1)
            createGroup(contacts);
        // The result list is set whether or not a group was requested; closing happens in
        // startTimeLineActivity after the group is created.
        setResult(Activity.RESULT_OK, returnIntent);

    }

    private boolean isMultipleBySelectContactType() {
        // Only these three types allow picking more than one contact.
        return SelectContactType.NEW_MESSAGE.equals(this.mSelectContactType) ||
                SelectContactType.NEW_MPV_CALL.equals(this.mSelectContactType) ||
                SelectContactType.INVITE_TO_MPV_CALL.equals(this.mSelectContactType);
    }


    public boolean createGroup(final @Nullable List<Contact> contacts)
    {
        // The dialog is shown before validation, so the rejecting branch must dismiss it itself.
        showDialog();
        LogManager.logger.debug("NewGroupChatStateHelper:createGroup:  ");

        //check validation
        if (contacts == null || contacts.size() <= 1)
        {
            dismissDialog();
            if (contacts == null || contacts.size() <= 0)
            {
                error(getResources().getString(R.string.empty_participant_list));
            }
            else
            {
                error(getResources().getString(R.string.cannot_create_a_group_with_single_participant));
            }
            return false;
        }


        // Only contacts with a userId are sent; others are logged and left out of the request.
        List<UserId> fringers_to_add = new ArrayList<UserId>(contacts.size());
        for (Contact contact : contacts)
        {
            if (contact.userId != null)
            {
                fringers_to_add.add(contact.userId);
            }
            else
            {
                LogManager.logger.error("NewGroupChatStateHelper:createGroup:  should NOT HAPPEN! this user isnt fringer! " + contact);
            }
        }


        // The request is asynchronous, so returning true means it was sent, not that the group
        // exists yet.
        GroupManager.getInstance().createGroup(fringers_to_add, new StatusListener() {
            @Override
            public void onUpdate(@NonNull final GroupRecord groupRecord) {

                // Compares the requested count with the participants in the returned record.
                // Example: 5 requested and 3 in the record reports 2 of 5 failed.
                final int participants_to_add_size = contacts.size();
                final int participants_after_add_size = groupRecord.getParticipants().size();
                if (participants_to_add_size > participants_after_add_size)
                {
                    error(getString(R.string.text_timeline_group_some_participants_add_failed_text, participants_to_add_size - participants_after_add_size, participants_to_add_size));
                }

                // Clearing the selection and opening the timeline are posted to the UI thread
                // because this callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogManager.logger.debug("NewGroupChatStateHelper:onMessageSent: ");
                        mMultiSelectManager.cancelMultiSelection();
                        startTimeLineActivity(groupRecord);
                    }
                });
                dismissDialog();
            }

            @Override
            public void onErrorMessage(int errorCode, @NonNull String message)
            {
                LogManager.logger.error("TimeLineActivity.initChatSend().new OnClickListener() {...}.onClick(...).new FringGroupResponseListener() {...}:onRequestFailed: responseCode: " + errorCode + " err: " + message);
                // On failure the message and dialog dismissal run on the UI thread. The selection
                // is left as it was, so the user can try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error(getString(R.string.group_create_group_failed));
                        dismissDialog();
                    }
                });
            }
        });
        return true;
    }

    public void startTimeLineActivity(@NonNull GroupRecord groupRecord)
    {
        // The group's userId name combined with the group service id forms the buddyUserId string
        // the timeline opens.
        String phone_number = groupRecord.getUserId().getName();
        Intent timeLineIntent = new Intent(this, TimeLineActivity.class);
        timeLineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        timeLineIntent.putExtra("buddyUserId", (new UserId(phone_number, GroupsTable.getGroupServiceId())).toString());
        timeLineIntent.putExtra("IntentTextingMethod", TimeLineActivity.TextingMethod.FRING_CHAT.name());
        timeLineIntent.putExtra("show_change_group_name", true);
        // Media handed to this picker is forwarded so the new group timeline receives it.
        if (getIntent().hasExtra("SELECTED_MEDIA_KEY")) {
            timeLineIntent.putParcelableArrayListExtra("SELECTED_MEDIA_KEY",
                    getIntent().getParcelableArrayListExtra("SELECTED_MEDIA_KEY"));
        }
        startActivity(timeLineIntent);
        finish();
    }

    public void showDialog()
    {
        mDialog = TransparentProgressDialog.showNonCancelable(this, getString(R.string.please_wait));
    }

    public void dismissDialog()
    {
        // The reference is cleared only after a dialog that was still showing is dismissed.
        if (mDialog != null)
        {
            if (mDialog.isShowing())
            {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    public void error(final @NonNull String msg) {
        // Posts the toast to the UI thread so the group callbacks can report errors from any
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewConversationActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Passed by name in the "selectContactType" extra and parsed with valueOf, so constant names
     * must match the sender's string exactly.
     */
    public static enum SelectContactType {
        NONE,
        NEW_MESSAGE,
        SEND_CONTACT,
        FORWORD_MESSAGE,
        ADD_CONTACT_TO_FAVORITES,
        ADD_TO_SHARED,
        BLOCK_CONTACT,
        ADD_CONTACT_TO_CALL,
        TRANSFER_CALL_TO_CONTACT,
        NEW_MPV_CALL,
        INVITE_TO_MPV_CALL
    }


    @Override
    public void setSelectedNavigationItem(int position) {

    }


    /**
     * Spinner callbacks do nothing here; contact selection arrives through the GsmContact overload
     * below.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Each tap toggles a contact, trims the selection to a valid mix, redraws the strip, then
     * switches the list mode. Trimming first means the strip and list reflect what remains.
     */
    @Override
    public void onItemSelected(@NonNull GsmContact item) {
        LogManager.logger.debug("NewConversationActivity:onItemSelected:" + item);
        ContactsCache.getInstance().getByDbId(item.getContactId());

        LogManager.logger.debug("NewConversationActivity:onItemSelected: contact not in cache");

        // A fresh contact is built from the item's db id and used instead of the tapped item. Its
        // userId is loaded from the database when absent.
        GsmContact contact = ContactFactory.createContact(item.getContactId());

        LogManager.logger.debug("NewConversationActivity:onItemSelected:" + contact.getUserId() + " isFring=" + contact.isOnline());

        if (contact.getUserId() == null) {
            contact.buildFromDatabase(item.getContactId());
        }
        // While multi-selection runs the contact is toggled. Otherwise a multiple picker starts
        // selection with this contact and the group limit. With neither, nothing is selected and
        // the buttons stay disabled.
        if(mMultiSelectManager.isMultiSelecting()){
            mMultiSelectManager.toggleItem(contact);
        } else if (mMultiplePicker) {
            mMultiSelectManager.startMultiSelection(mMaxParticipants, contact);
        }
        updateSelectionStatus();
        updateTotal();
        refreshContactList();
    }

    /**
     * Tells the fragment whether multi-select picking is on.
     */
    @Override
    public boolean isEnabled() {
        return mMultiplePicker;
    }

    @Override
    public boolean isSelected(GsmContact item)
    {
        return mMultiSelectManager.isSelected(item);
    }

    /**
     * Only refreshes the strip; button states are recomputed in onItemSelected, not here.
     */
    @Override
    public void onSelectionChanged()
    {
        updateTotal();
    }

    private void refreshContactList()
    {
        // A selection of only online contacts limits the list to fring contacts. Mixed or empty
        // selections show all contacts, since an empty list never counts as all-online.
        if(isJustFringers(mMultiSelectManager.getSelectedItems()))
            setContactList(ContactListAdapter.DisplayMode.FRING_CONTACTS);
        else
            setContactList(ContactListAdapter.DisplayMode.ALL_CONTACTS);
    }

    private void setContactList(ContactListAdapter.DisplayMode displayMode)
    {
        // The current mode is kept in the activity's intent under CONTACTS_VIEW and the fragment
        // is rebuilt only when it changes. The extra must already be present.
        Intent intent = getIntent();
        String currentDisplayMode = intent.getStringExtra("CONTACTS_VIEW");
        if(currentDisplayMode.equals(displayMode.toString()))
            return;
        intent.putExtra("CONTACTS_VIEW", displayMode.toString());
        initFragment(intent.getExtras());
    }

    private void updateSelectionStatus()
    {
        // Loops until the selection is empty, all online, or a single contact, dropping the first
        // item on each pass. Example: [offline A, online B, online C] drops A, and [B, C] is all
        // online.
        while (true) {
            List<GsmContact> selItems = mMultiSelectManager.getSelectedItems();
            if(selItems.size() <= 0)
            {
                // No selection disables every action and restores the full contact list.
                disableAllButtons();
                setContactList(ContactListAdapter.DisplayMode.ALL_CONTACTS);
                return;
            }
            //If There are selected items check if only FringContacts
            if(isJustFringers(selItems)) {
                // An all-online selection enables every button up to the MPV limit; above it only
                // chat stays available.
                if(selItems.size() <= mMaxParticipantsMPV)
                    enableAllButtons();
                else {
                    chatBtn.setEnabled(true);
                    callBtn.setEnabled(false);
                    videoCallBtn.setEnabled(false);
                }
                return;
            }
            //If the selected items are not only Fringer contacts, a single one enables chat and call
            if (mMultiSelectManager.getSelectedItems().size() <= 1) {
                chatBtn.setEnabled(true);
                callBtn.setEnabled(true);
                videoCallBtn.setEnabled(false);
                return;
            }
            //Remove the first item from the selection and check again
            mMultiSelectManager.getSelectedItems().remove(mMultiSelectManager.getSelectedItems().get(0));
        }
    }

    private boolean isJustFringers(List<GsmContact> selItems)
    {
        boolean isJustFringers = true;
        // An empty list returns false, so "no selection" is never treated as all-online.
        if(selItems.size() == 0)
            return false;
        for (GsmContact item : selItems) {
            if (!item.isOnline()) {
                isJustFringers = false;
                break;
            }
        }
        return isJustFringers;
    }

    private void disableAllButtons()
    {
        chatBtn.setEnabled(false);
        callBtn.setEnabled(false);
        videoCallBtn.setEnabled(false);
    }

    private void enableAllButtons()
    {
        chatBtn.setEnabled(true);
        callBtn.setEnabled(true);
        videoCallBtn.setEnabled(true);
    }

    private void updateTotal() {
        // A selection emptied while multi-select is active ends multi-select mode before the strip
        // is redrawn.
        if (mMultiSelectManager.getSelectedItems().size() == 0 && mMultiSelectManager.isMultiSelecting())
            mMultiSelectManager.cancelMultiSelection();
        selectedContactListAdapter.replaceItems(mMultiSelectManager.getSelectedItems());
        // Scroll to last position.
        selectedContactList.scrollToPosition(selectedContactListAdapter.getItemCount() - 1);
    }
    @Override
    protected void initSpinnerAdapterItems() {
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Search text only filters the fragment's list; returning true marks the query as handled.
        if (mFragment != null)
            mFragment.setFilter(newText);
        return true;
    }

    @Override
    protected void setActionBar()
    {
        super.setActionBar();
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onSearchClosed() {
        super.onSearchClosed();
        // Closing search restores the close icon, and tapping the navigation icon finishes the
        // picker.
        setupToolbarLogo();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public MultiSelectManager<GsmContact> getMultiSelectManager() {
        return mMultiSelectManager;
    }
    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName()
    {
        // The drawer highlights the calls section for this screen.
        return NavigationMenuFragment.MenuSection.CALLS;
    }

    @Override
    protected void saveLastPagerPosition(int mCurrentTabPosition)
    {

    }

    @Override
    protected int restoreLastPagerPosition()
    {
        // No pager position is saved or restored; the screen always starts at 0 and reports -1 as
        // its navigation position.
        return 0;
    }

    @Override
    protected int getCurrentNavigationPosition() {
        return -1;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the menu key stops it from reaching the base class, so no options menu opens
        // from the hardware key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMultiSelectStarted(MultiSelectManager.SelectionSpinnerAdapter spinnerAdapter) {
        // Starting or ending multi-select rebuilds the options menu and rechecks which list mode
        // fits the selection.
        supportInvalidateOptionsMenu();
        refreshContactList();
    }

    @Override
    public void onMultiSelectFinished() {
        supportInvalidateOptionsMenu();
        refreshContactList();
    }

    @Override
    protected boolean isShowSpinner() {
        // The selection spinner is visible only while multi-selecting.
        return mMultiSelectManager.isMultiSelecting();
    }

    @Override
    @Nullable
    public MultiSelectManager.ListCallback<GsmContact> getListCallback() {
        // Requires the fragment to exist, so it must not be called before initFragment has run in
        // onCreate.
        return mFragment.getContactSelector();
    }

    @Override
    public void onBackPressed() {
        // Multi-selection is cancelled before the default back handling closes the activity.
        if(mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.cancelMultiSelection();
        }
        super.onBackPressed();
    }
}
