/*
 * Contact picker activity whose mode and limits come from extras of the launching intent. It hosts
 * one of three buddy list fragments and tracks the picked contacts with a MultiSelectManager,
 * serving as both the manager's callback and the fragment's selection listener. Taps arrive in
 * onItemSelected, which applies the participant limit and then either toggles a contact or starts
 * multi-selection. The accept action in onOptionsItemSelected turns the picked GsmContacts into
 * Contact parcels. Depending on the intent, it then creates a group and opens its timeline,
 * returns the contacts as the activity result, or starts or joins a multi-party video call.
 * mAlreadySelected and selectedContactUserIds, set in onCreate, count and exclude people already
 * in the conversation in every limit check.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.ContactFactory;
import com.talsatix.GroupManager;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.StatusListener;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.contacts.Contact;
import com.talsatix.contacts.ContactsCache;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.frag.BuddyListPersonalAddressBookFragment;
import com.talsatix.ui.frag.BuddyListRemoteAddressBookFragment;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectContactActivity extends MultiSelectionActivity implements BuddyListFragment.SelectionListener, MultiSelectManager.Callback<GsmContact> {


    /**
     * Intent extra key; when present, its value replaces the configured maximum in onCreate.
     */
    public static final String MAX_PARTICPANTS = "MAX_PARTICPANTS";
    private SelectContactType mSelectContactType;
    private BuddyListFragment mFragment;
    /**
     * Config default; onCreate narrows it to the select types that allow several contacts.
     */
    private boolean mMultiplePicker = FeatureConfig.getBoolean("featureEnable_multiplePickerMode");
    private int mMaxParticipants = FeatureConfig.getInt("groupChat_maxParticipants");
    private TextView mTotalParticipants;
    /**
     * User ids already in the conversation: they are preselected in onCreate, ignored by taps, and
     * filtered out on accept. The list stays null unless both the multi picker and group chats are
     * on.
     */
    private List<UserId> selectedContactUserIds;
    /**
     * Size of the "selectedContacts" extra; it is added to the live selection count in every limit
     * and total calculation.
     */
    private int mAlreadySelected;
    @Nullable
    private TransparentProgressDialog mDialog;

    private final boolean mIsGroupChatsEnabled= FeatureConfig.getBoolean("featureEnable_groupChat");
    private final boolean mIsMPVEnabled = FeatureConfig.getBoolean("feature_enable_multi_party_video_call");
    public SelectContactType getSelectContactType() {
        return mSelectContactType;
    }

    /**
     * Only these three types allow picking several contacts.
     */
    private boolean isMultipleBySelectContactType() {
        return (SelectContactType.NEW_MESSAGE.equals(mSelectContactType) ||
                SelectContactType.NEW_MPV_CALL.equals(mSelectContactType) ||
                SelectContactType.INVITE_TO_MPV_CALL.equals(mSelectContactType));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below is skipped in this case, so mMultiSelectManager and mFragment stay
        // unset.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        mMultiSelectManager = new MultiSelectManager<GsmContact>(SelectContactActivity.this, this);

        // The short count title is used when group chat or multi-party video is enabled.
        mMultiSelectManager.setTitleRes(mIsGroupChatsEnabled || mIsMPVEnabled ? R.string.multi_select_count_short : R.string.multi_select_count);

        setContentView(R.layout.act_add_favorites);

        // Set up the navigation drawer.
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        final Bundle bundle = getIntent().getExtras();
        final String selectContactType = bundle.getString("selectContactType");
        // A missing type falls back to NONE and leaves mMultiplePicker at its config value; a
        // present but unknown name makes valueOf throw IllegalArgumentException.
        if (TextUtils.isEmpty(selectContactType)) {
            LogManager.logger.debug("SelectContactActivity:: you shold not achive this case - add extra INTENT_CONTACT_SELECT_TYPE to the SelectContactActivity intent " );
            mSelectContactType = SelectContactType.NONE;
        }
        else{
            mSelectContactType = SelectContactType.valueOf(selectContactType);
            mMultiplePicker = mMultiplePicker && isMultipleBySelectContactType();
        }

        // The max defaults to the config value when the extra is absent.
        mMaxParticipants = bundle.getInt(MAX_PARTICPANTS, mMaxParticipants);
        // For remote address books, the source string picks the personal or the remote fragment,
        // and an unknown source name also throws from valueOf. The plain fragment gets
        // is_show_avatar, defaulting to true.
        if (bundle.getBoolean("selectContactFromRemoteAB")) {
            String communicationType = bundle.getString("selectContactFromRemote_source");
            if (!TextUtils.isEmpty(communicationType) && ContactDTO.ContactSource.PERSONAL_AB.equals(ContactDTO.ContactSource.valueOf(communicationType))) {
                mFragment = new BuddyListPersonalAddressBookFragment();
            } else {
                mFragment = new BuddyListRemoteAddressBookFragment();
            }
        } else {
            mFragment = new BuddyListFragment();

            final Bundle arguments = new Bundle();
            final boolean is_show_avatar = getIntent().getBooleanExtra("is_show_avatar", true);
            arguments.putBoolean("is_show_avatar", is_show_avatar);
            mFragment.setArguments(arguments);
        }
        // Reuse the fragment the fragment manager restored instead of adding a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.frag_buddy_list_id) instanceof BuddyListFragment) {
            mFragment = (BuddyListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_buddy_list_id);
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.frag_buddy_list_id, mFragment).commit();
        }

        mTitleFragment.setTitle(getString(R.string.select_contact_title_menu));
        mTitleFragment.setMode(MenuTopFragment.Mode.SELECTION);
        mTitleFragment.refresh();

        // Preselects existing members: the first found contact starts multi-selection with the
        // limit, and each later one is toggled into it.
        if(mMultiplePicker && mIsGroupChatsEnabled) {
            final List<GsmContact> selectedContacts = (List<GsmContact>) getIntent().getSerializableExtra("selectedContacts");
            selectedContactUserIds = (List<UserId>) getIntent().getSerializableExtra("selectedContact_userids");

            if (selectedContactUserIds != null) {
                for (final UserId userId : selectedContactUserIds) { // add participants already in current chat (and group)
                    final GsmContact temp = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.NONE);

                    if (mMultiSelectManager.isMultiSelecting()) {
                        mMultiSelectManager.toggleItem(temp);
                    } else if (mMultiplePicker) {
                        mMultiSelectManager.startMultiSelection(mMaxParticipants, temp);
                    }
                }
            }

            // The already-selected count comes from the contacts list, not from the user id list
            // above.
            if (selectedContacts == null) {
                mAlreadySelected = 0;
            }
            else {
                mAlreadySelected = selectedContacts.size();
            }

            // In this mode the spinner is hidden, disabled and stripped of its background.
            mSpinner.setVisibility(View.GONE);
            mSpinner.setEnabled(false);
            mSpinner.setBackground(null);
        }
        setupToolbarSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // While selecting, the accept menu replaces the normal one. With group chats, its item is
        // a TextView that shows the running total and forwards clicks to onOptionsItemSelected.
        if (mMultiSelectManager.isMultiSelecting()) {
            getMenuInflater().inflate(R.menu.multi_select_accept, menu);

            if (mIsGroupChatsEnabled) {
                final MenuItem acceptItem = menu.findItem(R.id.action_accept).setActionView(R.layout.menu_item_action_accept);
                mTotalParticipants = (TextView) acceptItem.getActionView();
                mTotalParticipants.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(acceptItem);
                    }
                });
                updateTotal();
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // People already in the conversation are dropped, so only new contacts are counted and
        // returned: with 3 picked and 1 already a member, toAdd holds 2.
        List<GsmContact> toAdd = mMultiSelectManager.getSelectedItems();
        if (selectedContactUserIds != null) {
            List<GsmContact> toFilter = new ArrayList<>();
            for (GsmContact contact : toAdd) {
                if (!selectedContactUserIds.contains(contact.getUserId())) {
                    toFilter.add(contact);
                }
            }
            toAdd = toFilter;
        }
        // Any other item, or an accept with nothing new selected, falls through to the base
        // handler.
        if (menuItem.getItemId() == R.id.action_accept && !toAdd.isEmpty()) {

            // With 4 already in the chat, 3 new picks and a max of 6, 7 > 6 shows the limit toast
            // and keeps the selection open.
            if (toAdd.size() + mAlreadySelected > mMaxParticipants) {
                Toast.makeText(this, getString(R.string.select_contact_limit_reached, mMaxParticipants), Toast.LENGTH_SHORT).show();
                return true;
            }

            // A contact with no user id is reloaded from the database; if it still has none it is
            // skipped, so contacts can end up shorter than toAdd. isHidden is copied from
            // isOnline.
            final ArrayList<Contact> contacts = new ArrayList<Contact>(toAdd.size());
            Contact toAddContact;
            for (final GsmContact contact : toAdd) {
                toAddContact = new Contact();
                toAddContact.dbId = contact.getContactId();
                toAddContact.name = contact.getName();
                toAddContact.userId = contact.getUserId();
                if(toAddContact.userId == null) {
                    contact.buildFromDatabase(contact.getContactId());
                    toAddContact.userId = contact.getUserId();
                    if(toAddContact.userId==null)
                        continue;
                }
                toAddContact.phone = toAddContact.userId.getName();
                toAddContact.isHidden = contact.isOnline();
                contacts.add(toAddContact);
            }
            final Intent intent = new Intent();
            intent.putParcelableArrayListExtra("multiple_contact", contacts);

            // A group is created only when the intent asks for it and more than one contact
            // survived. Selection is cancelled only when createGroup sends the request, and
            // startTimeLineActivity finishes the activity later.
            if (getIntent().getBooleanExtra("new_group_chat_open_contacts_selector", false) && contacts.size() > 1) {
                if (createGroup(contacts)) {
                    mMultiSelectManager.cancelMultiSelection();
                }
            } else {
                mMultiSelectManager.cancelMultiSelection();
                setResult(Activity.RESULT_OK, intent);
                // When the no-connection dialog is shown, the OK result is already set but the
                // activity stays open and no call is started.
                if (showNoConnectionToCallServiceDialogIfNeeded()) {
                    LogManager.logger.error("SelectContactActivity:onOptionsItemSelected:  no network");
                } else {
                    // The conference manager receives toAdd, the GsmContacts, so contacts skipped
                    // above for missing user ids are still included here.
                    if (SelectContactType.NEW_MPV_CALL.equals(mSelectContactType)) {
                        MultiPartyConferenceManager.getInstance().setParticipants(toAdd);
                        MultiPartyConferenceManager.getInstance().startMPVCall(false);
                    } else if (SelectContactType.INVITE_TO_MPV_CALL.equals(mSelectContactType)) {
                        MultiPartyConferenceManager.getInstance().inviteParticipants(toAdd);
                    }
                    finish();
                }

            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows the wait dialog first. With two or more participants it collects the non-null user
     * ids, sends the request to GroupManager and returns true at once; the outcome arrives on the
     * listener. With fewer, it dismisses the dialog, toasts an error and returns false.
     */
    public boolean createGroup(final @Nullable List<Contact> participants) {
        showDialog();
        LogManager.logger.debug("NewGroupChatStateHelper:createGroup:  ");

        if (participants != null && participants.size() > 1) {
            final List<UserId> selectedParticipants = new ArrayList<UserId>(participants.size());
            for (final Contact contact : participants) {
                if (contact.userId != null) {
                    final UserId userId = contact.userId;
                    selectedParticipants.add(userId);
                } else {
                    LogManager.logger.error("NewGroupChatStateHelper:createGroup:  should NOT HAPPEN! this user isnt fringer! " + contact);
                }
            }

            GroupManager.getInstance().createGroup(selectedParticipants, new StatusListener() {
                @Override
                public void onUpdate(@NonNull final GroupRecord group) {
                    // Compares the requested count with the group's actual members: 5 requested
                    // and 3 in the group reports 2 of 5 as failed, but the timeline still opens.
                    final int participantsSize = participants.size();
                    final int groupedParticipantsSize = group.getParticipants().size();
                    if (participantsSize > groupedParticipantsSize) {
                        error(getString(R.string.text_timeline_group_some_participants_add_failed_text, participantsSize - groupedParticipantsSize, participantsSize));
                    }

                    // The timeline is opened on the UI thread, while dismissDialog runs directly
                    // in the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogManager.logger.debug("NewGroupChatStateHelper:onMessageSent: ");
                            startTimeLineActivity(group);
                        }
                    });

                    dismissDialog();
                }

                @Override
                public void onErrorMessage(final int responseCode, @NonNull final String err) {
                    LogManager.logger.error("TimeLineActivity.initChatSend().new OnClickListener() {...}.onClick(...).new FringGroupResponseListener() {...}:onRequestFailed: responseCode: " + responseCode + " err: " + err);
                    // On failure the error toast and the dismiss both run on the UI thread, and
                    // the activity stays open for another try.
                    SelectContactActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            error(err);
                            dismissDialog();
                        }
                    });
                }
            });
            return true;
        } else {
            dismissDialog();
            if (participants.size() <= 0) {
                error(getResources().getString(R.string.empty_participant_list));
            } else {
                error(getResources().getString(R.string.cannot_create_a_group_with_single_participant));
            }
        }
        return false;
    }

    /**
     * Builds the group's UserId from its name and the groups service id, carries any selected
     * media forward, then finishes this activity.
     */
    public void startTimeLineActivity(@NonNull GroupRecord group) {
        final String ID = group.getUserId().getName();
        final Intent intent = new Intent(SelectContactActivity.this, TimeLineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("buddyUserId", new UserId(ID, GroupsTable.getGroupServiceId()).toString());
        intent.putExtra("IntentTextingMethod", TimeLineActivity.TextingMethod.FRING_CHAT.name());
        intent.putExtra("show_change_group_name", true);
        if (getIntent().hasExtra("SELECTED_MEDIA_KEY")) {
            intent.putParcelableArrayListExtra("SELECTED_MEDIA_KEY", getIntent().getParcelableArrayListExtra("SELECTED_MEDIA_KEY"));
        }
        startActivity(intent);
        finish();
    }

    public void showDialog() {
        // Kept in mDialog so dismissDialog can close it from either group creation callback.
        mDialog = TransparentProgressDialog.showNonCancelable(this, getString(R.string.please_wait));
    }

    public void dismissDialog() {
        // Clearing the field after dismissing makes repeated calls a no-op.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void error(@NonNull final String message) {
        // Posts to the UI thread so it can be called from group request callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectContactActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back first ends any active selection, then performs the normal back action.
        if(mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.cancelMultiSelection();
        }
        super.onBackPressed();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed so it opens nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The spinner stays hidden but gets the manager's adapter and listener; invalidating the menu
     * makes onCreateOptionsMenu swap in the accept menu.
     */
    @Override
    public void onMultiSelectStarted(MultiSelectManager.SelectionSpinnerAdapter adapter) {
        mSpinner.setVisibility(View.GONE);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(mMultiSelectManager);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMultiSelectFinished() {
        mSpinner.setVisibility(View.GONE);
        supportInvalidateOptionsMenu();
    }

    @Nullable
    @Override
    public MultiSelectManager.ListCallback<GsmContact> getListCallback() {
        // The fragment supplies the list side of the selection.
        return mFragment.getContactSelector();
    }

    @Override
    public void setSelectedNavigationItem(int i) {
        mSpinner.setSelection(i);
    }

    @Override
    protected boolean isShowSpinner() {
        return mMultiSelectManager.isMultiSelecting();
    }

    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.CALLS;
    }

    @Override
    public void onItemSelected(@NonNull GsmContact gsmContact) {
        // Existing members cannot be toggled. A new contact is refused once selected + already >=
        // max: with max 5, 2 already in the chat and 3 picked, 5 >= 5 blocks it. Contacts that are
        // already selected still pass, so they can be deselected.
        if (selectedContactUserIds != null && selectedContactUserIds.contains(gsmContact.getUserId())) return;
        if (!mMultiSelectManager.isSelected(gsmContact)
                && mMultiSelectManager.getSelectedItems().size() + mAlreadySelected >= mMaxParticipants) {
            Toast.makeText(this, getString(R.string.select_contact_limit_reached, mMaxParticipants), Toast.LENGTH_SHORT).show();
            return;
        }
        LogManager.logger.debug("SelectContactActivity:onItemSelected:" + gsmContact);
        ContactsCache.getInstance().getByDbId(gsmContact.getContactId());
        LogManager.logger.debug("SelectContactActivity:onItemSelected: contact not in cache");
        // The selection works with a contact rebuilt from the database id, not with the tapped
        // instance; it is loaded from the database again when it lacks a user id.
        GsmContact contact = ContactFactory.createContact(gsmContact.getContactId());
        LogManager.logger.debug("SelectContactActivity:onItemSelected:" + contact.getUserId() + " isFring=" + contact.isOnline());
        if (contact.getUserId() == null) {
            contact.buildFromDatabase(gsmContact.getContactId());
        }
        // In single-pick mode neither branch runs, so a tap only refreshes the total.
        if (mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.toggleItem(contact);
        } else if (mMultiplePicker) {
            mMultiSelectManager.startMultiSelection(mMaxParticipants, contact);
        }
        updateTotal();
    }


    @Override
    public boolean isSelected(GsmContact gsmContact) {
        return mMultiSelectManager.isSelected(gsmContact);
    }

    /**
     * Tells the manager whether multi-pick mode is on.
     */
    @Override
    public boolean isEnabled() {
        return mMultiplePicker;
    }

    @Override
    public void onSelectionChanged() {
        updateTotal();
    }

    /**
     * Does nothing until the accept view exists, which onCreateOptionsMenu creates only with group
     * chats. An emptied selection is cancelled. The text shows already + selected out of max: 2
     * members plus 1 pick with max 10 gives 3 and 10.
     */
    private void updateTotal() {
        if (mTotalParticipants != null) {
            int selected = mMultiSelectManager.getSelectedItems().size();
            if (selected == 0 && mMultiSelectManager.isMultiSelecting()) {
                mMultiSelectManager.cancelMultiSelection();
            }

            final String total = getString(R.string.text_timeline_group_participant_total, mAlreadySelected + selected, mMaxParticipants);
            mTotalParticipants.setText(total);
        }
    }

    /**
     * Spinner item events need no handling here because the manager is set as the spinner's
     * listener.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    /**
     * This screen has no navigation position, and its pager position is neither saved nor
     * restored.
     */
    @Override
    protected int getCurrentNavigationPosition() {
        return -1;
    }
    @Override
    protected void saveLastPagerPosition(int position) {
    }
    @Override
    protected int restoreLastPagerPosition() {
        return 0;
    }
    @Override
    protected void initSpinnerAdapterItems() {
    }
    /**
     * Search text is passed to the fragment's filter and reported as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if(mFragment != null) {
            mFragment.setFilter(newText);
        }
        return true;
    }

    /**
     * Up is off by default and is hidden again, along with home, whenever search closes.
     */
    @Override
    protected void setActionBar() {
        super.setActionBar();
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
    }
    @Override
    protected void onSearchClosed() {
        super.onSearchClosed();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }
    /**
     * Passed by name in the selectContactType extra and parsed with valueOf, so renaming a
     * constant breaks callers. NEW_MESSAGE, NEW_MPV_CALL and INVITE_TO_MPV_CALL allow several
     * picks, and the two MPV types also drive the conference manager on accept.
     */
    public enum SelectContactType {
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
}
