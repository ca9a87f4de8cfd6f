/*
 * Shows one chat group's details screen: name, avatar, creation date, participant list and, behind
 * a feature flag, shared media. From it the user can rename the group, change or remove its image,
 * add or remove participants, leave, or start chats and group calls. onCreate reads the group id
 * and view mode from the intent and builds the list headers and footers. refreshUi then reloads
 * the GroupRecord from the groups table and, in an AsyncTask's onPostExecute, starts a cursor
 * loader whose participant rows feed GroupParticipantsAdapter. Changes go to GroupManager with
 * listener callbacks that post back to the UI thread and reload the list. Editing runs in a second
 * copy of this activity in EDIT mode, started for result, whose name, image URI and remove flag
 * return as extras that parseEditExtras applies.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.ContactFactory;
import com.talsatix.GroupManager;
import com.talsatix.GroupParticipant;
import com.talsatix.GroupRecord;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.ServiceListener;
import com.talsatix.StatusListener;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.util.AppConfig;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.GroupContact;
import com.talsatix.log.LogManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.FileHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.ui.HistoryLogsActivity;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.ui.frag.SharedMediaManager;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.topbar.UserMenuFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.PermissionUtils;
import com.talsatix.util.image.store.LastImageStore;
import com.tortanor.ui.groupparticipants.GroupParticipantsAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Group Details activity.
 */

public class GroupDetailsActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        com.ixroto.kandy.api.services.group.m, GroupManager.GroupListener, UserMenuFragment.PhotoUpdatedListener {

    private static final String TAG = "GroupDetailsActivity";

    /**
     * The Activity gets this String extra, in order to know which Group to deal with.
     */
    @NonNull
    public static String GROUP_ID = "group_id";

    /**
     * Extra key under which doneEditMode returns the label text of the edit copy, and under which
     * parseEditExtras reads it back in the launching instance.
     */
    private static final String GROUP_NAME = "GROUP_NAME";

    /**
     * Extra holding a ViewMode constant name. onCreate parses it with ViewMode.valueOf, and
     * startEditMode sets it to EDIT before relaunching this activity.
     */
    public static final String VIEW_MODE_KEY = "VIEW_MODE_KEY";

    /**
     * Shared by two paths: onSaveInstanceState and onRestoreInstanceState store mGroupPhotoUri
     * under it, and doneEditMode returns the chosen image URI under it to the launching instance.
     */
    private static final String GROUP_PHOTO_URI_KEY = "GROUP_PHOTO_URI_KEY";

    /**
     * Boolean extra carrying mNeedToRemove from the EDIT copy back to the caller; parseEditExtras
     * gives it precedence over any returned image URI.
     */
    private static final String REMOVE_IMAGE_KEY = "REMOVE_IMAGE_KEY";

    public static final float MAX_IMAGE_DIMENSION = 720;

    /**
     * Request codes for gallery pick, camera capture, and the permission prompts that come before
     * viewing or removing the image. onActivityResult and onRequestPermissionsResult branch on
     * these values.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    private static final int TAKE_PHOTO_REQUEST = 2;

    private static final int VIEW_IMAGE_REQUEST = 3;

    private static final int REMOVE_IMAGE_REQUEST = 4;

    private static final int PIC_CROP = 3;

    private Cursor mCursor;

    /**
     * Views used within activity.
     */
    @Nullable
    private ListView mDetailsListView;

    /**
     * Upload progress label. It is looked up only in showUploadIndicator, so setProgressText does
     * nothing until that method has run at least once.
     */
    private TextView mProgressText;

    /**
     * Container that opens the rename dialog. It is shown only outside VIEW_ONLY while no image
     * upload is running, and refreshUi disables it for users who are not members.
     */
    @Nullable
    private RelativeLayout mEditGroupButtonImageButton;

    /**
     * Header avatar. Clicking it opens selectImage unless the mode is VIEW_ONLY; refreshUi
     * disables it for users who are not members.
     */
    @Nullable
    private ImageView mGroupAvatar;

    /**
     * Adapter which holds data to be displayed in Group Details.
     */
    @Nullable
    private GroupParticipantsAdapter mAdapter;

    /**
     * The Group this Class holds data for.
     */
    @Nullable
    private GroupRecord mGroup;

    /**
     * The UserId of the Group we show data for.
     */
    private String mGroupId;

    /**
     * Whether the current user is the group admin.
     */
    private boolean amIAdmin;

    /**
     * Group name label. It is disabled in VIEW_ONLY and focused in EDIT, and its text is the name
     * that doneEditMode returns and that the canceled-edit path re-sends.
     */
    @Nullable
    private TextView mGroupNameTextView;

    /**
     * Participants section title that shows the row count against the configured
     * groupChat_maxParticipants. It starts at 0 and onLoadFinished rewrites it with the cursor's
     * count.
     */
    private TextView mParticipantsHeaderTextView;

    /**
     * Filled by refreshUi from the group's creation date, formatted with the device's date and
     * time formats.
     */
    @Nullable
    private TextView mCreationDateTextView;

    /**
     * Footer holding the leave buttons. refreshUi removes it from the list when the current user
     * is not a participant.
     */
    private View mFooterView;

    private TextView mLeaveAndDeleteButton;

    /**
     * Leave action. leaveGroup disables it for the duration of the request, and refreshUi hides it
     * for users who are not members.
     */
    private TextView mLeaveButton;

    /**
     * Image chosen on this screen. Outside EDIT mode it is uploaded at once through saveImagePath;
     * in EDIT mode it is only previewed and travels back through doneEditMode. It survives
     * recreation through the saved instance state.
     */
    @Nullable
    private Uri mGroupPhotoUri;

    /**
     * Pending-removal flag reported by doneEditMode. removeImagePath sets it when told to postpone
     * the network call and clears it when the delete request is sent.
     */
    private boolean mNeedToRemove = false;
    /**
     * The selected GSM Contact from GSM Contact list.
     */
    private GsmContact mSelectedGSMContact;

    /**
     * Progress dialog shown while a group operation is running.
     */
    @Nullable
    private TransparentProgressDialog mTransparentProgressDialog;
    /**
     * Add-participants button. It is wired in onCreate for every mode but VIEW_ONLY;
     * onLoadFinished then shows it only when the current user is the admin.
     */
    @Nullable
    private View mAddParticipantView;

    /**
     * Destination created by selectImage from the current time in milliseconds. The camera writes
     * here, and a successful pick or take copies it into mGroupPhotoUri.
     */
    private Uri mGroupPhotoUriTemporary;

    /**
     * Defaults to VIEW_AND_EDIT; onCreate replaces it before any view is configured, and every
     * later mode check reads this value.
     */
    private ViewMode mViewMode = ViewMode.VIEW_AND_EDIT;

    /**
     * Id of the single loader that delivers the participant cursor; initLoader uses it in
     * refreshUi and restartLoader uses it for every later reload.
     */
    private static final int URL_LOADER = 0;

    /**
     * Context-menu item ids for participant actions, dispatched in onContextItemSelected.
     * ACTION_ADD_TO_EXISTING_CONTACTS, ACTION_ADD_PARTICIPANTS and ACTION_EDIT_GROUP also act as
     * startActivityForResult request codes.
     */
    private static final int ACTION_MESSAGE = 200;

    private static final int ACTION_CALL = 201;

    private static final int ACTION_CALLOUT = 202;

    private static final int ACTION_VIEW = 203;
    /**
     * Action for removing participants
     */
    private static final int ACTION_REMOVE = 204;
    /**
     * ACTION_ADD_TO_CONTACTS
     */
    private static final int ACTION_ADD_TO_CONTACTS = 205;
    /**
     * ACTION_ADD_TO_EXISTING_CONTACTS
     */
    private static final int ACTION_ADD_TO_EXISTING_CONTACTS = 206;
    /**
     * ACTION_ADD_PARTICIPANT
     */
    private static final int ACTION_ADD_PARTICIPANTS = 207;

    /**
     * Request code used by startEditMode to launch the EDIT copy; its result is handled at the end
     * of onActivityResult.
     */
    public static final int ACTION_EDIT_GROUP = 208;

    /**
     * The video, chat and call buttons sit in the list header. updateMvpOptionsEnabled either
     * hides the call and video buttons or wires them to MultiPartyConferenceManager.
     */
    private ImageButton mGroupVideoActionBtn;

    private ImageButton mGroupChatActionBtn;

    private ImageButton mGroupCallActionBtn;

    /**
     * Signed-in username and its UserId, captured once when the activity instance is constructed.
     * onPrepareOptionsMenu and updateMvpOptionsEnabled test group membership with them.
     */
    String user = KandyApplication.getInstance().getUsername();
    UserId userId = new UserId(user, TServiceId.EOFServiceId);

    /**
     * Returns the admin flag set in onLoadFinished; it stays false until the first non-empty
     * participant cursor arrives.
     */
    public boolean isAdmin(){
        return this.amIAdmin;
    }

    /**
     * Returns null, so this screen names no navigation-menu section to its MenuActivity base.
     */
    @Override
    @Nullable
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, control passes to onApplicationNotReady and no
        // layout, view or listener setup happens for this instance.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.group_details);
        // The navigation drawer exists only in some layouts, hence the null check before wiring
        // it.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        Intent i = getIntent();
        mGroupId = i.getStringExtra(GROUP_ID);
        // Mode precedence: the VIEW_MODE_KEY extra first, then VIEW_ONLY when the switch-view-mode
        // flag is on, otherwise VIEW_AND_EDIT. For example, startEditMode passes "EDIT", so the
        // relaunched copy enters EDIT whatever the flag says.
        String viewModeStr = i.getStringExtra(VIEW_MODE_KEY);
        if (viewModeStr != null && ViewMode.valueOf(viewModeStr) != null) {
            mViewMode = ViewMode.valueOf(viewModeStr);

        } else if (FeatureConfig.getBoolean2("featureEnable_switch_view_mode_in_contact_details")) {
            mViewMode = ViewMode.VIEW_ONLY;

        } else {
            mViewMode = ViewMode.VIEW_AND_EDIT;
        }

        LogManager.error("NULL_EXCEPTION: mGroupId is null? " + ((mGroupId == null) ? "yes" : "no"));
        // An empty id toasts, logs and calls finish(). finish only schedules closing, so the setup
        // below still runs on this instance.
        if (TextUtils.isEmpty(mGroupId)) {
            showToastIfPossible("Missing Group User Id", Toast.LENGTH_LONG);
            LogManager.error(TAG + " Missing Group User Id");
            finish();
        }

        // The adapter is created first, and the mode is parsed before the header and footer
        // builders because they read mViewMode. Headers and footers are all added before
        // setAdapter below, which older ListView versions required.
        mAdapter = new GroupParticipantsAdapter(GroupDetailsActivity.this);
        initParticipantsLIstView();
        initParticipansListHeader();
        initFooter();

        mAddParticipantView = findViewById(R.id.group_details_add_participants_button);
        if (mAddParticipantView != null) {

            // The add button is enabled and opens the contact picker in every mode except
            // VIEW_ONLY, where it is disabled and removed from layout.
            if (!mViewMode.equals(ViewMode.VIEW_ONLY)) {
                mAddParticipantView.setEnabled(true);
                if (mAddParticipantView instanceof TextView) {
                    ((TextView) mAddParticipantView).setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_add_contact_button));
                }
                mAddParticipantView.setFocusable(true);
                mAddParticipantView.setClickable(true);
                mAddParticipantView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectContactActivity();
                    }
                });
            } else {
                mAddParticipantView.setEnabled(false);
                mAddParticipantView.setVisibility(View.GONE);
            }
        }

        mCreationDateTextView = (TextView) findViewById(R.id.group_details_group_cretion_date);
        mCreationDateTextView.setVisibility(View.VISIBLE);
        mCreationDateTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_contact_info_details_contact_name));

        mGroupNameTextView = (TextView) findViewById(R.id.menu_item_main_text);

        // The name label is clickable only outside VIEW_ONLY; EDIT additionally gives it focus so
        // the edit copy opens on the name.
        if (mViewMode.equals(ViewMode.VIEW_ONLY)) {
            mGroupNameTextView.setClickable(false);
            mGroupNameTextView.setEnabled(false);
        } else {
            mGroupNameTextView.setEnabled(true);
            mGroupNameTextView.setClickable(true);
        }

        if(mViewMode.equals(ViewMode.EDIT)){
            mGroupNameTextView.requestFocus();
        }

        mGroupNameTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_details_group_name));

        mEditGroupButtonImageButton = (RelativeLayout) findViewById(R.id.menu_item_edit);

        mGroupAvatar = (ImageView) findViewById(R.id.menu_item_main_icon);

        // refreshUi fills mGroup on the calling thread and finishes UI setup in the AsyncTask's
        // onPostExecute. The participant loader starts there too, so adapter data arrives only
        // after that.
        refreshUi();

        setUpActionbar();

        // The adapter is also the list's scroll listener, so it receives the list's scroll events.
        mDetailsListView.setAdapter(mAdapter);

        mDetailsListView.setOnScrollListener(mAdapter);

        if (PermissionUtils.hasPermission("android.permission.READ_EXTERNAL_STORAGE"))
            ContactsManager.requestContactsPermissions(this, 5551);

        // Registers for group events. onPause and onDestroy unregister, onResume adds the key
        // again, and onDestroy also removes the group listener.
        GroupManager.getInstance().addKey(this);
        GroupManager.getInstance().addGroupListener(this);

    }

    public ViewMode getCurrentViewMode(){
        return mViewMode;
    }

    /**
     * Re-applies avatar, change-image icon and rename button state from the mode and from
     * GroupManager's in-flight image upload flag. showUploadIndicator calls it, so every upload
     * start or end re-evaluates these controls.
     */
    private void intitGroupAvatarListeners() {
        final boolean isUpdating = GroupManager.getInstance().isImageUpdating();
        if (mGroupAvatar != null) {

            // While an upload runs no new click listener is attached here, and below the
            // change-image icon and rename button are hidden.
            if (!isUpdating)
                mGroupAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mViewMode.equals(ViewMode.VIEW_ONLY))
                            selectImage();
                    }
                });

            View mirrorIconButton = findViewById(R.id.menu_change_image_icon_container);
            if (mirrorIconButton != null) {
                if (!mViewMode.equals(ViewMode.VIEW_ONLY) && !isUpdating) {
                    mirrorIconButton.setVisibility(View.VISIBLE);
                    mirrorIconButton.setEnabled(true);
                } else {
                    mirrorIconButton.setEnabled(false);
                    mirrorIconButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (mEditGroupButtonImageButton != null) {

            // The rename dialog is seeded with the label's current text, so an unchanged name
            // keeps its Update button disabled.
            if (!mViewMode.equals(ViewMode.VIEW_ONLY) && !isUpdating) {
                mEditGroupButtonImageButton.setVisibility(View.VISIBLE);
                mEditGroupButtonImageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changeName(mGroupNameTextView.getText().toString());
                    }
                });
            } else {
                mEditGroupButtonImageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialize the Group's Participants List.
     */
    private void initParticipantsLIstView() {
        // Registered for context menus so that a tap (via openContextMenu) and a long press both
        // open the per-participant menu built in onCreateContextMenu.
        mDetailsListView = (ListView) findViewById(R.id.group_details_group_participants_list_view);
        registerForContextMenu(mDetailsListView);
        mDetailsListView.setItemsCanFocus(true);
        mDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContextMenu(view);
            }
        });
    }

    /*
     * This function initializes the list view footer.
     */
    private void initFooter() {
        // Builds the footer with the two leave buttons, both hidden in EDIT mode. When shared
        // media is enabled it also appends a second section title and the SharedMediaManager view
        // as footers that cannot be selected.
        LayoutInflater inflater = getLayoutInflater();
        mFooterView = inflater.inflate(R.layout.group_details_participant_list_footer, null);
        mLeaveAndDeleteButton = (TextView) mFooterView.findViewById(R.id.group_details_leave_and_delete_group);

        if(mLeaveAndDeleteButton != null) {

            if (!mViewMode.equals(ViewMode.EDIT)) {
                mLeaveAndDeleteButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_leave_group));
                mLeaveAndDeleteButton.setFocusable(true);
                mLeaveAndDeleteButton.setClickable(true);
                mLeaveAndDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showToastIfPossible("You have left the group", Toast.LENGTH_LONG);
                    }
                });
            } else {
                mLeaveAndDeleteButton.setVisibility(View.GONE);
            }
        }

        mLeaveButton = (TextView) mFooterView.findViewById(R.id.group_details_leave_group);
        if(mLeaveButton != null){

            if (!mViewMode.equals(ViewMode.EDIT)) {
                mLeaveButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_leave_group));
                mLeaveButton.setFocusable(true);
                mLeaveButton.setClickable(true);
                mLeaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mGroup stays null until refreshUi has loaded it; a tap before then only
                        // toasts and logs.
                        if (mGroup != null) {
                            String actualGroupName = mGroup.getName();
                            // An unnamed group falls back to a generic phrase so the confirmation
                            // text still reads naturally.
                            if(TextUtils.isEmpty(actualGroupName)){
                                actualGroupName = getString(R.string.group_details_action_group_this);
                            }
                            showConfirmation(getString(R.string.group_details_action_leave_group_popup_msg, actualGroupName), new ConfirmationCallback() {
                                @Override
                                public void onConfirm() {
                                    leaveGroup(mGroup.getUserId(), mLeaveButton);
                                }
                            });
                        } else {
                            showToastIfPossible("There was a problem to leave the group", Toast.LENGTH_LONG );
                            LogManager.info("GroupDetailsActivity.mLeaveButton:onClick: mGroup = " + mGroup);
                        }
                    }
                });
            } else {
                mLeaveButton.setVisibility(View.GONE);
            }
        }

        mDetailsListView.addFooterView(mFooterView);

        if(FeatureConfig.getBoolean2("featureEnable_shared_media_in_user_info")){

            // Reuses the participants-header layout as a "shared media" title; the touch listener
            // consumes every event so the title never reacts like a list row.
            View sharedMediaheader = inflater.inflate(R.layout.group_details_participant_list_header, null);

            final TextView sharedMediaTitle = (TextView) sharedMediaheader.findViewById(R.id.group_details_participants_number);
            sharedMediaTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_participants));
            sharedMediaTitle.setText(getResources().getString(R.string.contact_info_details_section_shared_media_title));
            sharedMediaTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            mDetailsListView.addFooterView(sharedMediaheader, null, false);

            // The media manager is scoped to this group's id under the EfringGroup service. Its
            // selection callback toggles the send menu item, which exists only after
            // onCreateOptionsMenu has stored mMenu.
            mSharedMediaManager = SharedMediaManager.create(new UserId(mGroupId, TServiceId.EfringGroup), true, new SharedMediaManager.SharedMediaHost() {
                @Override
                public void onSelectionChanged(boolean active) {
                    if (mMenu != null && mMenu.findItem(R.id.group_details_shared_media_send) != null) {
                        mMenu.findItem(R.id.group_details_shared_media_send).setVisible(active);
                    }
                }

                @NonNull
                @Override
                public Activity getActivity() {
                    return GroupDetailsActivity.this;
                }
            });

            // Content is refreshed before the manager's root view is appended as the last footer.
            mSharedMediaManager.refresh();

            mDetailsListView.addFooterView(mSharedMediaManager.getRootView(), null, false);
        }
    }

    /**
     * Null unless the shared-media feature flag is on; every use is null-checked apart from the
     * 5557 permission branch.
     */
    private SharedMediaManager mSharedMediaManager;

    /**
     * Stored by onCreateOptionsMenu so the shared-media callback can reach the send item later.
     */
    private Menu mMenu;

    /**
     * Show transparent dialog.
     */
    public void showTransparentDialog() {
        // Dismissing first means only one non-cancelable overlay is tracked; a second call
        // replaces the first rather than stacking.
        dismissTransparentDialog();
        mTransparentProgressDialog = TransparentProgressDialog.showNonCancelable(this, null);
    }

    /**
     * Dismiss showed transparent dialog.
     */
    @Override
    public void dismissTransparentDialog() {
        // The dialog is cancelled only while showing and while the activity is not finishing; the
        // reference is dropped in every case.
        if (mTransparentProgressDialog != null && mTransparentProgressDialog.isShowing() && !isFinishing()) {
            mTransparentProgressDialog.cancel();
        }
        mTransparentProgressDialog = null;
    }

    /**
     * Inserts the integer reported by the upload listener into the updating-group placeholder
     * string, boxed as an Integer for String.format.
     */
    public void setProgressText(int code){
        if(mProgressText != null) {
            String chunk = KandyApplication.getInstance().getStringResource(R.string.updating_group_progress_placeholder );
            mProgressText.setText(String.format(chunk, Integer.valueOf( code ) ) );
        }
    }

    /**
     * Sends a one-element removal list for the given contact behind the progress dialog. A
     * successful update reloads the participant loader and the group record; an error dismisses
     * the dialog and toasts the leave-group error string.
     */
    private void removeParticipant(@NonNull final GsmContact gsmContact) {
        List<GroupParticipant> participantList = new ArrayList<>();
        participantList.add(new GroupParticipant(mGroup.getUserId(), gsmContact.getUserId()));

        showTransparentDialog();

        GroupManager.getInstance().removeParticipants(mGroup.getUserId(), participantList, new StatusListener() {
            @Override
            public void onUpdate(GroupRecord group) {
                // GroupManager callbacks may arrive off the UI thread, so all view work is posted
                // with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshParticipantsList();
                        refreshUi();
                        dismissTransparentDialog();
                    }
                });
            }

            @Override
            public void onErrorMessage(int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissTransparentDialog();
                        showToastIfPossible(getString(R.string.group_details_leave_group_error_msg), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    /**
     * Disables the leave button to block repeat taps, then asks GroupManager to leave. The
     * callback carrying a code and error string hands the button and error to LeaveGroupRunnable
     * on the UI thread; the argument-less callback toasts, finishes and opens HistoryLogsActivity.
     */
    private void leaveGroup(@NonNull UserId groupId, @Nullable final TextView leaveButton) {
        final TextView bt = mLeaveButton;
        if (bt != null) {
            bt.setEnabled(false);
        }
        GroupManager.getInstance().leaveGroup(groupId, new OperationCallback() {
            @Override
            public void a(int responseCode, String error) {
                runOnUiThread(new LeaveGroupRunnable(GroupDetailsActivity.this, leaveButton, error));
            }

            @Override
            public void a() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastIfPossible("You have left the group", Toast.LENGTH_LONG);
                        finish();
                        startActivity(new Intent( GroupDetailsActivity.this, HistoryLogsActivity.class ) );
                    }
                });
            }
        });
    }

    /**
     * Yes/cancel dialog whose positive button runs the callback before dismissing. The leave and
     * remove-participant flows both use it, so its button labels come from the leave-group
     * strings.
     */
    private void showConfirmation(String text, @NonNull final ConfirmationCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(getString(R.string.group_details_action_leave_group_popup_yes), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.onConfirm();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.group_details_action_leave_group_popup_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * This function setup's the Action bar.
     */
    private void setUpActionbar() {
        // Shows the up arrow and hides the home icon. In EDIT mode the up indicator becomes a
        // cancel icon, and onOptionsItemSelected treats home as cancelEditMode there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        if(mViewMode.equals(ViewMode.EDIT)) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_cancel);
        }

        setTitle(R.string.group_details_title);
        if (FeatureConfig.getBoolean2( "featureEnable_group_details_transparent_actionbar" )) {
        }

    }

    /**
     * Edit and done items are shown only when the switch-view-mode flag is on: EDIT shows done,
     * and VIEW_ONLY shows edit for members. A non-member in VIEW_ONLY sees neither item and gets
     * the chat, video and call header buttons disabled. With the flag off both items are hidden;
     * VIEW_AND_EDIT leaves them as inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem editContact = menu.findItem(R.id.action_edit);
        MenuItem doneContact = menu.findItem(R.id.action_done);

        if (FeatureConfig.getBoolean2("featureEnable_switch_view_mode_in_contact_details")) {
            if (mViewMode.equals(ViewMode.EDIT)) {
                editContact.setVisible(false);
                doneContact.setVisible(true);
            } else if (mViewMode.equals(ViewMode.VIEW_ONLY)) {
                if (!GroupsTable.isParticipantInGroup(mGroup.getUserId(), userId)) {
                    if (null != editContact) {
                        editContact.setVisible(false);
                        doneContact.setVisible(false);

                        mGroupChatActionBtn.setEnabled(false);
                        mGroupVideoActionBtn.setEnabled(false);
                        mGroupCallActionBtn.setEnabled(false);
                    }
                } else {
                    editContact.setVisible(true);
                    doneContact.setVisible(false);
                }
            }

        } else {
            editContact.setVisible(false);
            doneContact.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home cancels the edit copy in EDIT mode when the flag is on and otherwise acts like
        // back. Done returns edits through doneEditMode, edit relaunches in EDIT through
        // startEditMode, and send opens the shared-media contact picker.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mViewMode.equals(ViewMode.EDIT) && FeatureConfig.getBoolean2("featureEnable_switch_view_mode_in_contact_details")){
                    cancelEditMode();
                    return true;
                } else {
                    onBackPressed();
                    return true;
                }
            case R.id.action_done :
                if(mViewMode.equals(ViewMode.EDIT) && FeatureConfig.getBoolean2("featureEnable_switch_view_mode_in_contact_details")) {
                    doneEditMode();
                    return true;
                } else return super.onOptionsItemSelected(item);
            case R.id.action_edit :
                if(mViewMode.equals(ViewMode.VIEW_ONLY) && FeatureConfig.getBoolean2("featureEnable_switch_view_mode_in_contact_details")) {

                    startEditMode();
                    return true;
                } else return super.onOptionsItemSelected(item);
            case R.id.group_details_shared_media_send:
                if (mSharedMediaManager != null)
                    mSharedMediaManager.openContactPicker();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds two non-selectable headers: the chat, call and video button row, and the
     * participant-count title. Both count toward getHeaderViewsCount, which onCreateContextMenu
     * subtracts from list positions.
     */
    private void initParticipansListHeader() {
        LayoutInflater inflater = getLayoutInflater();
        //LIST HEADER
        final View menuListHeaderView = inflater.inflate(R.layout.group_menu_list_item_header, null);
        mGroupChatActionBtn = (ImageButton) menuListHeaderView.findViewById(R.id.group_details_chat_action_btn);

        if(mGroupChatActionBtn != null ) {

            // Outside EDIT the chat button opens TimeLineActivity for the group with CLEAR_TOP, so
            // an existing timeline instance in the task has the activities above it cleared.
            if (!mViewMode.equals(ViewMode.EDIT)) {
                mGroupChatActionBtn.setEnabled(true);
                mGroupChatActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupDetailsActivity.this, TimeLineActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("buddyUserId", mGroup.getUserId().toString());
                        intent.putExtra("DisplayNameKey", mGroup.getName());
                        startActivity(intent);
                    }
                });
            } else {
                mGroupChatActionBtn.setEnabled(false);
            }
        }

        // The call buttons are only looked up here; updateMvpOptionsEnabled wires them once mGroup
        // has loaded.
        mGroupCallActionBtn = (ImageButton) menuListHeaderView.findViewById(R.id.group_details_call_action_btn);
        mGroupVideoActionBtn = (ImageButton) menuListHeaderView.findViewById(R.id.group_details_video_call_action_btn);

        mDetailsListView.addHeaderView(menuListHeaderView, null, false);

        View headerView = inflater.inflate(R.layout.group_details_participant_list_header, null);
        mParticipantsHeaderTextView = (TextView) headerView.findViewById(R.id.group_details_participants_number);
        mParticipantsHeaderTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_group_details_participants));
        // The count reads 0 of the configured maximum until the loader delivers rows.
        mParticipantsHeaderTextView.setText(getResources().getString(R.string.group_details_participants_title, 0, FeatureConfig.getInt("groupChat_maxParticipants")));
        mParticipantsHeaderTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mDetailsListView.addHeaderView(headerView, null, false);
    }

    /**
     * Decides the audio and video group-call buttons once mGroup is loaded. Both go GONE when the
     * group has more than four participants, in EDIT mode, or when either call feature flag is
     * off. Otherwise each is enabled only for members and starts a multi-party call, with video
     * for the video button. Example: 5 participants gives 5 > 4, so both vanish; 4 keeps them.
     */
    private void updateMvpOptionsEnabled() {
        if (mGroup == null || mGroup.getParticipants() == null) {
            LogManager.warn("GroupDetailsActivity:updateMvpOptionsEnabled - no group's participant initialized");
            return;
        }

        boolean isMorePaticipantsThenMax = false;
        int fourUserOrMoreInGroup = 4;
        if (mGroup.getParticipants().size() > fourUserOrMoreInGroup) {
            isMorePaticipantsThenMax = true;
        }

        // Membership is checked against the groups table using the UserId captured when the
        // activity was constructed.
        boolean isParticipant = GroupsTable.isParticipantInGroup(mGroup.getUserId(), userId);

        if (mGroupCallActionBtn != null) {
            if (isMorePaticipantsThenMax || mViewMode.equals(ViewMode.EDIT) ||
                    !FeatureConfig.getBoolean2("featureEnable_multi_party_call_on_group_chat") ||
                    !FeatureConfig.getBoolean2("feature_enable_call_on_group")) {

                mGroupCallActionBtn.setVisibility(View.GONE);
            } else {
                mGroupCallActionBtn.setEnabled(isParticipant);
                mGroupCallActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MultiPartyConferenceManager.getInstance().startMPVCallForGroup(mGroup.getUserId(), false);
                    }
                });
            }
        }

        if (mGroupVideoActionBtn != null) {
            if (isMorePaticipantsThenMax || mViewMode.equals(ViewMode.EDIT) ||
                    !FeatureConfig.getBoolean2("featureEnable_multi_party_call_on_group_chat") ||
                    !FeatureConfig.getBoolean2("feature_enable_call_on_group")) {

                mGroupVideoActionBtn.setVisibility(View.GONE);
            } else {
                mGroupVideoActionBtn.setEnabled(isParticipant);
                mGroupVideoActionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MultiPartyConferenceManager.getInstance().startMPVCallForGroup(mGroup.getUserId(), true);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Shared media gets the result first; if it consumed it, no group-image or participant
        // handling runs.
        if (mSharedMediaManager != null && mSharedMediaManager.onActivityResult(requestCode, resultCode, imageReturnedIntent))
            return;

        if (imageReturnedIntent == null && requestCode != TAKE_PHOTO_REQUEST)
            // intent can be null when pick image and cancel but should not be return when TAKE PHOTO
            return;
        // Gallery and camera results both land in mGroupPhotoUriTemporary. The camera has already
        // written there; for a pick, the chosen image is decoded with its orientation applied and
        // re-saved as JPEG at that path, and if decoding yields null the picked URI is used
        // directly instead.
        if ((PICK_IMAGE_REQUEST == requestCode || TAKE_PHOTO_REQUEST == requestCode) && Activity.RESULT_OK == resultCode) {
            mGroupPhotoUri = mGroupPhotoUriTemporary;
            if (requestCode == PICK_IMAGE_REQUEST) {

                try {
                    Bitmap bitmap = ImageDownloader.decodeOrientedBitmap(GroupDetailsActivity.this, imageReturnedIntent.getData());
                    if (bitmap != null) {
                        FileHelper.saveBitmapAsJpeg(bitmap, mGroupPhotoUri.getPath());
                    } else {
                        mGroupPhotoUri = imageReturnedIntent.getData();
                    }

                } catch (IOException e1) {
                    // An IOException is only printed, and mGroupPhotoUri keeps the temporary path.
                    e1.printStackTrace();
                }
            }

            // optional features - crop profile image after pick is done
            if (FeatureConfig.getBoolean2("feature_enable_crop_profile_image")) {
                ActivityIntentHelper.cropImage(GroupDetailsActivity.this, mGroupPhotoUri);

                // default feature flow- pick profile image - don't crop
            } else {
                // saveImagePath is told to postpone the network call in EDIT mode, so the edit
                // copy only previews the image until doneEditMode hands it back.
                saveImagePath(mGroupPhotoUri, mViewMode.equals(ViewMode.EDIT));
            }
        }
        if (requestCode == PIC_CROP) {//optional feature, only used when has feature_enable_crop_profile_image = true
            if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null) {
                //get the returned data
                Bundle extras = imageReturnedIntent.getExtras();
                // get the cropped bitmap
                Bitmap selectedBitmap = (Bitmap) extras.getParcelable("data");

                // A missing app storage folder is only logged; the save below is attempted
                // regardless.
                if (FileHelper.getAppMainFolder() == null) {
                    LogManager.warn(UserMenuFragment.class.getSimpleName() + ":CROP: failed to get external storage path");
                }

                // The cropped bitmap from the "data" extra overwrites the file at mGroupPhotoUri,
                // so that field must still hold the path set by the preceding pick or take.
                String cropPath = FileHelper.saveBitmapAsJpeg(selectedBitmap, mGroupPhotoUri.getPath());

                LogManager.error(TAG + ": File saved to the path " + cropPath);
                saveImagePath(mGroupPhotoUri, mViewMode.equals(ViewMode.EDIT));
            }
            else {
                showToastIfPossible("There was a problem to change group image", Toast.LENGTH_LONG);
            }
        }

        // Picked participants arrive either as a "multiple_contact" parcelable list or, for a
        // single pick, as a "buddyUserId" string. An id that fails to parse is logged and leaves
        // an empty list.
        if (requestCode == ACTION_ADD_PARTICIPANTS && resultCode == Activity.RESULT_OK) {
            if (imageReturnedIntent != null) {
                List<Contact> oList = imageReturnedIntent.getExtras().getParcelableArrayList("multiple_contact");
                if (oList == null) { // a single pick returns the picked user's id
                    oList = new ArrayList<>();
                    Contact picked = new Contact();
                    try {
                        picked.userId = new UserId(imageReturnedIntent.getStringExtra("buddyUserId"));
                        oList.add(picked);
                    } catch (com.talsatix.comm.answer.CallException e) {
                        LogManager.logger.error(TAG + ": onActivityResult: unable to build the picked userId " + e);
                    }
                }
                final int selectedCount = oList.size();
                // previousCount is the participant cursor's size before the request, and the toast
                // compares the group's growth with the number chosen. Example: 3 rows, 2 chosen,
                // and the returned group has 4 participants, so added is 1 and the toast shows
                // "1/2"; with 5 participants it shows "2".
                final int previousCount = mAdapter.getCursor().getCount();

                final List<GroupParticipant> participants = new ArrayList<>();
                for (Contact contact : oList) {
                    participants.add(new GroupParticipant(mGroup.getUserId(), contact.userId));
                }

                showTransparentDialog();
                GroupManager.getInstance().addParticipants(mGroup.getUserId(), participants, new StatusListener() {

                    @Override
                    public void onUpdate(@NonNull final GroupRecord group) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissTransparentDialog();
                                String countText;
                                int addedCount = group.getParticipants().size() - previousCount;
                                if (addedCount == selectedCount) {
                                    countText = String.valueOf(selectedCount);
                                }
                                else {
                                    countText = addedCount + "/" + selectedCount;
                                }
                                // Singular or plural wording depends on how many participants were
                                // requested, not on how many were added.
                                String msg = participants.size() > 1 ? "Participants: " + countText + " were added" : "Participant: " + countText + " was added";
                                showToastIfPossible(msg, Toast.LENGTH_LONG);
                                // Restarting the loader makes onLoadFinished recompute admin
                                // state, the count header and the adapter rows.
                                getSupportLoaderManager().restartLoader(URL_LOADER, null, GroupDetailsActivity.this);
                                refreshGroupImage();
                                refreshParticipantsList();
                                refreshUi();
                            }
                        });
                    }

                    @Override
                    public void onErrorMessage(int responseCode, String error) {
                        dismissTransparentDialog();
                        showToastIfPossible(getString(R.string.group_add_participant_failed), Toast.LENGTH_LONG);
                    }
                });
            }
        }

        // After the user picks an existing phone contact, opens its editor prefilled with the
        // selected participant's first one or two phone numbers, name and primary email.
        // mSelectedGSMContact is the row chosen when the context menu opened.
        if (requestCode == ACTION_ADD_TO_EXISTING_CONTACTS) {
            if (mSelectedGSMContact == null) {
                LogManager.warn(TAG + ":mSelectedContact is null, return.");
                return;
            }
            Uri contact = imageReturnedIntent.getData();

            Intent editintent = new Intent(Intent.ACTION_EDIT);
            editintent.setData(contact);
            if (mSelectedGSMContact.getPhoneEntries() != null) {
                if (mSelectedGSMContact.getPhoneEntries().size() > 1) {
                    editintent.putExtra(ContactsContract.Intents.Insert.PHONE, mSelectedGSMContact.getPhoneEntries().get(0).number);
                    editintent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, mSelectedGSMContact.getPhoneEntries().get(1).number);

                } else {
                    editintent.putExtra(ContactsContract.Intents.Insert.PHONE, mSelectedGSMContact.getPhoneEntries().get(0).number);
                }
            }

            if (mSelectedGSMContact.getName() != null)
                editintent.putExtra(ContactsContract.Intents.Insert.NAME, mSelectedGSMContact.getName());

            if (mSelectedGSMContact.getPrimaryEmail() != null)
                editintent.putExtra(ContactsContract.Intents.Insert.EMAIL, mSelectedGSMContact.getPrimaryEmail());

            try {
                startActivity(editintent);
            } catch (ActivityNotFoundException ex) {
                LogManager.warn("DialerActivity:onClick failed to insert new contact" + ex);
            }
        }

        // Result of the EDIT copy. OK applies the returned extras. CANCELED re-applies this
        // instance's own image URI with the network call postponed, which only updates the avatar
        // locally, and re-sends the label's name. Both end by reloading participants and the UI.
        if (requestCode == ACTION_EDIT_GROUP) {
            if (resultCode == Activity.RESULT_OK) {
                parseEditExtras(imageReturnedIntent);//get extras that were given

            } else if (resultCode == Activity.RESULT_CANCELED){
                saveImagePath(mGroupPhotoUri, true);
                updateName(mGroupNameTextView.getText().toString());
            }
            refreshParticipantsList();
            refreshUi();
       }

    }

    /**
     * Applies what doneEditMode returned. Removal takes precedence over a new URI; a URI is
     * uploaded only when non-null and different from mGroupPhotoUri; the name is sent only when
     * non-null and different from the label. Example: a returned name "Team" while the label shows
     * "Team" sends nothing.
     */
    private void parseEditExtras(@NonNull Intent dataIntent){
        Bundle bundle = dataIntent.getExtras();
        if(bundle == null){
            LogManager.info("GroupDetailsActivity:onActivityResult:parseEditExtras - no extras to be parsed");
            return;
        }

        mNeedToRemove = bundle.getBoolean(REMOVE_IMAGE_KEY);
        // removeImagePath(false) issues the delete request immediately from this non-edit
        // instance.
        if(mNeedToRemove){
            mGroupPhotoUri = null;
            removeImagePath(false);

        } else {
            Uri uriResult = bundle.getParcelable(GROUP_PHOTO_URI_KEY);
            if(uriResult != null && !uriResult.equals(mGroupPhotoUri)){
                mGroupPhotoUri = uriResult;
                saveImagePath(mGroupPhotoUri, false);
            }
        }

        String newName = bundle.getString(GROUP_NAME);
        if(newName != null && mGroupNameTextView != null && !newName.equals(mGroupNameTextView.getText().toString())){
            updateName(newName);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save the group photo Uri to the bundle
        outState.putParcelable(GROUP_PHOTO_URI_KEY, mGroupPhotoUri);

        // Only mGroupPhotoUri is persisted; onRestoreInstanceState puts it back after onCreate has
        // run.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mGroupPhotoUri = savedInstanceState.getParcelable(GROUP_PHOTO_URI_KEY);
    }

    /**
     * Toggles the progress wheel and label together and captures mProgressText for
     * setProgressText. It then re-applies the avatar and rename controls, which are blocked while
     * GroupManager reports an upload.
     */
    private void showUploadIndicator(final boolean enable){

        final RelativeLayout progressWheel = (RelativeLayout) findViewById(R.id.group_profile_update_progress_wheel);
        progressWheel.setVisibility(enable ? View.VISIBLE : View.GONE);

        mProgressText = (TextView) findViewById(R.id.progress_message);
        mProgressText.setVisibility(enable ? View.VISIBLE : View.GONE);

        intitGroupAvatarListeners();
    }

    /**
     * Clears the avatar at once and stores a null bitmap under the group-name key in the
     * VolleyManager cache. Unless postponed, it sends the delete request; otherwise it only flags
     * mNeedToRemove for doneEditMode. The image URI captured before the request is written back to
     * the table on error, and both outcomes clear the group image cache.
     */
    private void removeImagePath(boolean postponeNetworkOperation) {
        mGroupPhotoUri = null;
        final Uri lastImage = mGroup.getImageUri();
        VolleyManager.getInstance().putBitmap(mGroup.getUserId().getName(), null);
        updateUserPhoto(mGroupAvatar, null);

        if (!postponeNetworkOperation) {
            mNeedToRemove = false;
            showUploadIndicator(true);
            GroupManager.getInstance().deleteGroupImage(mGroup.getUserId(), new StatusListener() {
                @Override
                public void onUpdate(GroupRecord group) {
                    GroupManager.getInstance().clearGroupImageCache(mGroup.getUserId());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showToastIfPossible("Image changed", Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onErrorMessage(int responseCode, final String error) {
                    saveGroupImageInGroupTable(lastImage);
                    GroupManager.getInstance().clearGroupImageCache(mGroup.getUserId());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showToastIfPossible("Image wasn't changed: " + error, Toast.LENGTH_SHORT);
                        }
                    });
                }
            });
        }
        else {
            mNeedToRemove = true;
        }
    }

    /**
     * Remembers the URI in LastImageStore and shows it immediately. Unless postponed, it stores
     * the URI in the groups table, shows the upload indicator and uploads. Progress events update
     * the label on the UI thread, success clears the image cache and toasts, and an error writes
     * the previous URI back to the table. onGroupImageChanged hides the indicator.
     */
    private void saveImagePath(Uri gProfileUri, boolean postponeNetworkOperation) {
        LogManager.info(TAG + ":saveImagePath: Save last image uri - if the request will failed we will roll back the image");

        // Captured before the table is updated, so it still holds the old image for the error
        // rollback.
        final Uri lastImage = mGroup.getImageUri();

        LastImageStore.remember(gProfileUri);
        updateUserPhoto(mGroupAvatar, gProfileUri);

        if (!postponeNetworkOperation) {
            saveGroupImageInGroupTable(gProfileUri);
            showUploadIndicator(true);

            GroupManager.getInstance().updateGroupImage(mGroup.getUserId(), gProfileUri, new ServiceListener() {
                @Override
                public void onServiceEvent(com.ixroto.kandy.api.services.c.TransferProgress messageStatusInfo) {
                    final com.ixroto.kandy.api.services.c.TransferProgress info  = messageStatusInfo;
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            // Progress events arrive on the listener's thread; the label is
                            // updated on the UI thread.
                            setProgressText( info.a());
                        }
                    });
                }

                @Override
                public void onUpdate(GroupRecord group) {
                    GroupManager.getInstance().clearGroupImageCache(mGroup.getUserId());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showToastIfPossible("Image changed", Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onErrorMessage(int responseCode, final String error) {

                    saveGroupImageInGroupTable(lastImage);
                    GroupManager.getInstance().clearGroupImageCache(mGroup.getUserId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastIfPossible("Image wasn't changed: " + error, Toast.LENGTH_SHORT);
                        }
                    });
                }
            });
        }
    }

    /**
     * A null URI returns without touching the table. Otherwise the record's image is set and the
     * whole row rewritten; an SdkException from either step skips the rest and is only printed.
     */
    protected void saveGroupImageInGroupTable(@Nullable Uri lastImage) {

        if(lastImage == null) {
            return;
        }

        try {
            mGroup.setImage(lastImage);
            ((GroupsTable)mGroup.getTable()).updateGroup(mGroup);
        } catch (com.ixroto.kandy.api.d.SdkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the GroupRecord by mGroupId from Groups_Table on the calling thread, then runs an
     * AsyncTask under a non-cancelable progress dialog. doInBackground decides membership and, for
     * an unnamed group in VIEW_ONLY, builds a hint from participant names or the empty-name
     * string. onPostExecute finishes when no group was found; otherwise it starts the loader,
     * draws avatar, date and name, updates the call buttons, and strips editing controls and the
     * footer for non-members.
     */
    private void refreshUi() {
        mGroup = ((GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table")).getGroupById(mGroupId, true);

        final TransparentProgressDialog progressDialog = TransparentProgressDialog.showNonCancelable(this, null);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after
            // doInBackground has finished.
            private boolean isMember = false;

            @Override
            protected void onPostExecute(@Nullable String result) {
                progressDialog.dismiss();
                if (mGroup == null) {
                    showToastIfPossible(getString(R.string.failed_to_activate_title),
                            Toast.LENGTH_SHORT);
                    finish();
                    LogManager.error("GroupDetailsActivity:refreshUI:onPostExecute: mGroup is NULL");
                    return;
                }

                // The loader is initialised only when none is running; later reloads go through
                // restartLoader.
                if(!getSupportLoaderManager().hasRunningLoaders())
                    getSupportLoaderManager().initLoader(URL_LOADER, null, GroupDetailsActivity.this);

                Uri groupImage = mGroupPhotoUri;
                // In EDIT mode a locally chosen image is set on the in-memory record and shown,
                // without a table write, so the edit copy previews it. Other modes draw the stored
                // image.
                if (mGroupPhotoUri != null && mViewMode.equals(ViewMode.EDIT)) {
                    try {
                        mGroup.setImage(mGroupPhotoUri);
                    } catch (com.ixroto.kandy.api.d.SdkException e) {
                        e.printStackTrace();
                    }
                    updateUserPhoto(mGroupAvatar, mGroupPhotoUri);
                } else {
                    updateUserPhoto(mGroupAvatar, mGroup.getImageUri());
                }

                Date date = mGroup.getCreationDate();
                String dateStr = DateFormat.getDateFormat(GroupDetailsActivity.this).format(date);
                String timeStr = DateFormat.getTimeFormat(GroupDetailsActivity.this).format(date);
                mCreationDateTextView.setText(getResources().getString(R.string.group_details_creation_date, dateStr, timeStr));

                if (!TextUtils.isEmpty(mGroup.getName())) {
                    String groupName = mGroup.getName();
                    mGroupNameTextView.setText(groupName);
                } else if (mViewMode.equals(ViewMode.VIEW_ONLY) && result != null) {
                    mGroupNameTextView.setHint(result);
                }

                updateMvpOptionsEnabled();

                super.onPostExecute(result);

                // Non-members lose the leave button, rename and avatar controls, and the footer,
                // and see the not-a-participant label.
                if (!isMember) {
                    if(mLeaveButton != null){
                        mLeaveButton.setVisibility(View.GONE);
                    }
                    if(mEditGroupButtonImageButton != null){
                        mEditGroupButtonImageButton.setEnabled(false);
                    }
                    if(mGroupAvatar != null){
                        mGroupAvatar.setEnabled(false);
                    }
                    ((ImageView)findViewById(R.id.menu_item_edit_icon)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.group_details_not_participants_label)).setVisibility(View.VISIBLE);
                    if(mFooterView != null){
                        mDetailsListView.removeFooterView(mFooterView);
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // a missing group is handled in onPostExecute
                if (mGroup == null) {
                    return null;
                }
                String user = KandyApplication.getInstance().getUsername();
                UserId userId = new UserId(user, TServiceId.EOFServiceId);
                isMember = GroupsTable.isParticipantInGroup(mGroup.getUserId(), userId);
                if (TextUtils.isEmpty(mGroup.getName()) && mViewMode.equals(ViewMode.VIEW_ONLY)) {
                    List<GroupParticipant> participants = mGroup.getParticipants();
                    if (participants != null && !participants.isEmpty()) {
                        return GroupContact.joinParticipantNames(participants);
                    }

                    return KandyApplication.getInstance().getAppContext().getString(R.string.empty_group_name);
                }

                return null;
            }
        };

        // AppConfig chooses between the parallel thread pool and AsyncTask's default execute().
        if (AppConfig.useThreadPoolExecutor) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations made in onCreate, then closes the cursor before the base
        // teardown.
        GroupManager.getInstance().unregister(this);
        GroupManager.getInstance().removeGroupListener(this);
        closeCursor();
        super.onDestroy();
    }

    private void closeCursor() {
        // Only closes mCursor; the participant cursor held by the adapter is managed through the
        // loader callbacks.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        closeCursor();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Unregisters from GroupManager while the screen is hidden; onResume adds the key again.
        GroupManager.getInstance().unregister(this);
        closeCursor();
        super.onPause();
    }

    @Nullable
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A CursorLoader with no URI whose loadInBackground is replaced to read this group's
        // participant rows from GroupsTable. It returns null until mGroup is loaded, and
        // onLoadFinished ignores null.
        return new CursorLoader(this, null, null, null, null, null) {

            @Nullable
            @Override
            public Cursor loadInBackground() {
                if (mGroup != null) {
                    LogManager.info(TAG + ":onCreateLoader Group id: " + mGroup.getUserId());
                    mGroup.getTable();
                    return GroupsTable.getGroupChatCursor(mGroup.getUserId());
                }
                LogManager.info(TAG + ":onCreateLoader Group is null");
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> ldrLoader, @Nullable Cursor tempCursor) {

        // A null or closed cursor returns before the adapter swap, leaving the previous rows on
        // screen; an empty cursor does the same below.
        if (tempCursor == null || tempCursor.isClosed()) {
            return;
        }
        if(tempCursor.moveToFirst()) {
            // The first row's user_Id is taken as the admin, and the current user is admin only
            // when their username equals it.
            String admin = tempCursor.getString( tempCursor.getColumnIndex("user_Id"));
            amIAdmin = KandyApplication.getInstance().getUsername().equals( admin);
            mAddParticipantView.setVisibility(amIAdmin && !mViewMode.equals(ViewMode.VIEW_ONLY) ? View.VISIBLE : View.GONE);

            // Example: a 3-row cursor makes the title read 3 of the configured maximum.
            mParticipantsHeaderTextView.setText(getResources().getString(R.string.group_details_participants_title, tempCursor.getCount(), FeatureConfig.getInt("groupChat_maxParticipants")));
            //request avatar for each participant
            List<UserId> userIds = new ArrayList<>();
            // Collects every participant's UserId so ProfileManager can refresh all their profiles
            // in one call.
            do {
                UserId userId = new UserId(tempCursor.getString(tempCursor.getColumnIndex("user_Id")), TServiceId.EOFServiceId);
                userIds.add(userId);
            } while (tempCursor.moveToNext());

            if (!userIds.isEmpty()) {
                ProfileManager.getInstance().refreshProfiles(userIds);
            }

            LogManager.info(TAG + ":onLoadFinished: Participants are retrieved");
        }
        else {
            return;
        }
        // The do/while left the cursor after the last row; moving to first and then previous
        // returns it to the before-first position before the adapter takes it.
        tempCursor.moveToFirst();
        tempCursor.moveToPrevious();
        if (mAdapter != null) {
            mAdapter.swapCursor(tempCursor);
        } else {
            LogManager.warn(TAG + ":onLoadFinished: Group Adater is null");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so no row keeps pointing at the loader's released data.
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the menu for the shared-media selection callback, then refreshes that manager now
        // that the send item exists.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.group_details_menu, menu);
        if (mSharedMediaManager != null)
            mSharedMediaManager.refresh();
        return true;
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, @NonNull ContextMenu.ContextMenuInfo menuInfo) {
        // List positions include the two headers, so getHeaderViewsCount is subtracted to get the
        // cursor row. For example, position 3 reads row 1.
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final int position = adapterMenuInfo.position;

        ((Cursor) mAdapter.getItem(position - mDetailsListView.getHeaderViewsCount())).moveToPosition(position - mDetailsListView.getHeaderViewsCount());

        // The resolved row becomes mSelectedGSMContact for onContextItemSelected. No items are
        // added for an unresolved row or for the current user's own row.
        mSelectedGSMContact = initContact(position - mDetailsListView.getHeaderViewsCount());

        if (mSelectedGSMContact == null
                || (mSelectedGSMContact.getUserId() != null
                && KandyApplication.getInstance().getUsername().equals(mSelectedGSMContact.getUserId().getName()))) {
            return;
        }
        String username = mSelectedGSMContact.getName();
        menu.add(0, ACTION_MESSAGE, 0, getResources().getString(R.string.group_details_action_message, username));
        menu.add(0, ACTION_CALL, 0, getResources().getString(R.string.group_details_action_call, username));
        // Message and call are always offered. Callout depends on a feature flag, remove on being
        // admin outside VIEW_ONLY, and view versus add-to-contacts on whether the contact has a
        // local contact id.
        if (FeatureConfig.getBoolean2("featureEnable_fringoutCall")) {
            menu.add(0, ACTION_CALLOUT, 0, getResources().getString(R.string.group_details_action_callout, username));
        }

        if (amIAdmin && !mViewMode.equals(ViewMode.VIEW_ONLY)) {
            menu.add(0, ACTION_REMOVE, 0, getResources().getString(R.string.group_details_action_remove, username));

        }

        if (FeatureConfig.getBoolean2("groupDetail_add_or_view_participants")) {
            if (mSelectedGSMContact.getContactId() > 0) {
                menu.add(0, ACTION_VIEW, 0, getResources().getString(R.string.group_details_action_view, username));
            } else {
                menu.add(0, ACTION_ADD_TO_CONTACTS, 0, getResources().getString(R.string.group_details_action_add));
                menu.add(0, ACTION_ADD_TO_EXISTING_CONTACTS, 0, getResources().getString(R.string.group_details_action_add_existing_contact));
            }

        }
    }

    /**
     * Init contact from mDetailsListView information
     *
     * @param position - the contact's position in the group Cursor
     * @return the initiated contact
     */
    public GsmContact initContact(int position) {
        // Clears the selection first, reads cached_display_name and user_Id at the cursor's
        // current position, and resolves a contact through ContactFactory. buildFromUserId then
        // fills the contact from that user id.
        mSelectedGSMContact = null;
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            try {
                String mDisplayName = null;
                int mIndexDisplayName = cursor.getColumnIndex("cached_display_name");
                // The getCount check guards the reads; for an empty cursor both values stay null
                // and no contact is built.
                if (cursor.getCount() > 0) {
                    mDisplayName = cursor.getString(mIndexDisplayName);
                } else {
                    LogManager.error(TAG + ": initContact: the cursor position is out of bounds, (CursorIndexOutOfBoundsException).");
                }

                String mUserID = null;
                int mIndexUserId = cursor.getColumnIndex("user_Id");
                if (cursor.getCount() > 0) {
                    mUserID = cursor.getString(mIndexUserId);
                } else {
                    LogManager.error(TAG + ": initContact: the cursor position is out of bounds, (CursorIndexOutOfBoundsException).");
                }

                if (mDisplayName != null && mUserID != null) {
                    UserId userId = new UserId(mUserID, TServiceId.EOFServiceId);
                    mSelectedGSMContact = ContactFactory.resolveContact(userId, mDisplayName);
                    mSelectedGSMContact.buildFromUserId(userId);
                }
            } catch (SQLException sqle) {
                LogManager.error(TAG + ": initContact: " + sqle.getMessage());
                sqle.printStackTrace();
            }
        }
        // The selected-contact field is overwritten only when both the display name and the user
        // id were read. Otherwise this returns null.
        return mSelectedGSMContact;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // Every action works on the contact stored when the menu opened; without one the base
        // class handles the item.
        if (mSelectedGSMContact == null) {
            return super.onContextItemSelected(item);
        }

        if (item.getItemId() == ACTION_VIEW) {
            ContactsActionsHelper.openProfile(mSelectedGSMContact, this);

        } else if (item.getItemId() == ACTION_CALL) {
            ContactsActionsHelper.startCall(mSelectedGSMContact, this, false);

        } else if (item.getItemId() == ACTION_CALLOUT) {
            ContactsActionsHelper.callFringOut(mSelectedGSMContact, getSupportFragmentManager(), this);

        } else if (item.getItemId() == ACTION_MESSAGE) {
            ContactsActionsHelper.startChat(mSelectedGSMContact, this, false);

        }  else if (item.getItemId() == ACTION_REMOVE) {
            onRemoveParticipantClicked(mSelectedGSMContact);

        } else if (item.getItemId() == ACTION_ADD_TO_CONTACTS) {
            Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
            contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // Add-to-contacts opens the system insert screen with the participant's user-id name
            // formatted for display with a leading plus.
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, CallHelper.addLeadingPlus(ContactsActionsHelper.toDisplayNumber(mSelectedGSMContact.getUserId().getName())));
            startActivity(contactIntent);

        } else if (item.getItemId() == ACTION_ADD_TO_EXISTING_CONTACTS) {
            // Without WRITE_CONTACTS the action is only logged; with it, a contact picker opens
            // and onActivityResult finishes the edit.
            if (!PermissionUtils.hasPermission("android.permission.WRITE_CONTACTS")) {
                LogManager.error("GroupDetailsActivity:onContextItemSelected no WRITE_CONTACTS permission");
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, ACTION_ADD_TO_EXISTING_CONTACTS);
            }

        }

        return super.onContextItemSelected(item);
    }


    /**
     * Confirms with the participant's name and the group name, using a generic phrase for an
     * unnamed group. The request uses the gsmContact argument while the message uses
     * mSelectedGSMContact.
     */
    public void onRemoveParticipantClicked(@NonNull final GsmContact gsmContact) {
        if (mGroup == null || mSelectedGSMContact == null) {
            LogManager.warn("GroupDetailsActivity: onRemoveParticipantClicked - return -group is not initialized");
            return;
        }

        String actualGroupName = mGroup.getName();
        if(TextUtils.isEmpty(actualGroupName)){
            actualGroupName = getString(R.string.group_details_action_group_this);
        }

        showConfirmation(getString(
                R.string.group_details_action_remove_participant_popup_msg, mSelectedGSMContact.getName(), actualGroupName),
                new ConfirmationCallback() {
            @Override
            public void onConfirm() {
                removeParticipant(gsmContact);
            }
        });
    }

    /**
     * Opens SelectContactActivity for remote contacts, passing the current participants' contact
     * ids and user ids as selectedContacts and selectedContact_userids. The result returns under
     * ACTION_ADD_PARTICIPANTS.
     */
    private void startSelectContactActivity() {
        Intent intent;
        intent = new Intent(GroupDetailsActivity.this, SelectContactActivity.class);
        intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.FRING_CONTACTS.toString());
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.NEW_MESSAGE.toString());
        intent.putExtra("NewChatSelectContact", true);
        intent.putExtra("selectContactFromRemoteAB", FeatureConfig.getBoolean2("contacts_showRemoteOnly"));
        intent.putExtra("selectedContacts", getSelectedIds());
        intent.putExtra("selectedContact_userids", getParticipantUserIds());
        LogManager.info("GroupDetailsActivity: startActivityForResult");
        startActivityForResult(intent, ACTION_ADD_PARTICIPANTS);
    }

    /**
     * Map all participants userIds
     */
    @NonNull
    private ArrayList<UserId> getParticipantUserIds(){
        // One UserId per cursor row in cursor order. The walk leaves the adapter's cursor after
        // the last row.
        ArrayList<UserId> users = new ArrayList<>();

        if (mAdapter.getCursor().moveToFirst()) {
            do {
                int columnIndex = mAdapter.getCursor().getColumnIndex("user_Id");
                String userUri = mAdapter.getCursor().getString(columnIndex);
                users.add(new UserId(userUri, TServiceId.EOFServiceId));
            } while (mAdapter.getCursor().moveToNext());
        }

        return users;
    }



    /**
     * Map all participants contact ids
     */
    @NonNull
    private ArrayList<Long> getSelectedIds() {
        // Builds user ids from the same cursor walk, then queries local contact data and collects
        // distinct contact_id values. Several data rows for one contact add a single id, and
        // participants with no local data add none. The query cursor is closed before returning.
        ArrayList<Long> selectedIds = new ArrayList<>(mGroup.getParticipants().size());
        ArrayList<UserId> users = new ArrayList<>();

        if (mAdapter.getCursor().moveToFirst()) {
            do {
                int columnIndex = mAdapter.getCursor().getColumnIndex("user_Id");
                String userUri = mAdapter.getCursor().getString(columnIndex);
                users.add(new UserId(userUri, TServiceId.EOFServiceId));
            } while (mAdapter.getCursor().moveToNext());
        }

        Cursor cursor = GsmContact.queryDataForUserIds(users);
        if (cursor.moveToFirst()) {
            do {
                long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
                if (!selectedIds.contains(contactId)) {
                    selectedIds.add(contactId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return selectedIds;
    }

    /**
     * Choose Image Dialog
     */
    private void selectImage() {
        // Creates a fresh temporary URI named by the current time in milliseconds before showing
        // the options, so camera and gallery results have a target. Remove and view are listed
        // only when the group has image data. Each option checks permissions first; if they must
        // be requested, onRequestPermissionsResult resumes with the same request code.
        if(mGroup == null) {
            LogManager.error("Group was not build yet");
            return;
        }

        final String takePhotoLabel = getString(R.string.take_photo);
        final String choosePhotoLabel = getString(R.string.choose_photo_from_library);
        final String removePhotoLabel = getString(R.string.group_details_remove_image);
        final String viewPhotoLabel = getString(R.string.view_photo);

        CharSequence[] items;

        final String tempImageName = Long.toString( System.currentTimeMillis() );
        mGroupPhotoUriTemporary = GroupManager.getInstance().getGroupProfileUri(tempImageName);

        // if image exist, new option to view image
        if(mGroup.getImageData() == null) {
            items = new CharSequence[]{ choosePhotoLabel, takePhotoLabel };
        } else {
            items = new CharSequence[]{ choosePhotoLabel, takePhotoLabel, removePhotoLabel, viewPhotoLabel };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_profile_image_title);
        final CharSequence[] finalItems = items;
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen entry is matched by its label text, because the items array holds two
                // or four entries depending on image data.
                if (finalItems[item].equals(takePhotoLabel)) {
                    if (PermissionUtils.checkAndRequestPermissions(GroupDetailsActivity.this, new String[] {
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            TAKE_PHOTO_REQUEST)) {
                        Uri outPutImageUt = mGroupPhotoUriTemporary;
                        // From API 24 the camera receives a FileProvider URI for the same
                        // temporary file instead of the plain file URI.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            outPutImageUt = FileHelper.toFileProviderUri( mGroupPhotoUriTemporary);
                        }
                        ActivityIntentHelper.takePhoto(GroupDetailsActivity.this, TAKE_PHOTO_REQUEST,  outPutImageUt);

                    }
                } else if (finalItems[item].equals(choosePhotoLabel)) {
                    if (PermissionUtils.checkAndRequestPermissions(GroupDetailsActivity.this, new String[] {
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, PICK_IMAGE_REQUEST)) {
                        ActivityIntentHelper.pickImage(GroupDetailsActivity.this, PICK_IMAGE_REQUEST);
                    }
                }
                else if (finalItems[item].equals(removePhotoLabel)) {
                    if (PermissionUtils.checkAndRequestPermissions(GroupDetailsActivity.this, new String[] {
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REMOVE_IMAGE_REQUEST)) {
                        removeImagePath(false);
                    }
                }
                else if (finalItems[item].equals(viewPhotoLabel)) {
                    if (PermissionUtils.checkAndRequestPermissions(GroupDetailsActivity.this, new String[] {
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, VIEW_IMAGE_REQUEST)) {

                        showImage(mGroupAvatar);
                    }
                }
            }
        });
        builder.show();
    }

    private void showImage(ImageView avatar) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int screenWidth;
        final int screenHeight;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();

        } else {
            Point screenSize = new Point();
            wm.getDefaultDisplay().getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        }
        // Shows the avatar's current drawable in a dialog whose window is resized to the screen
        // width and height.
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailsActivity.this);
        // just show the image
        ImageView view = new ImageView(GroupDetailsActivity.this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setImageDrawable(avatar.getDrawable());
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width  = screenWidth;
        lp.height = screenHeight;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();
    }

    /**
     * Updates the label and table first, then sends the rename. On success it broadcasts the name
     * change and toasts; on error it writes back the previous label text and refreshes.
     */
    private void updateName(final String name) {
        // Read before setText so it holds the name to roll back to.
        final String oldName = mGroupNameTextView.getText().toString();
        mGroupNameTextView.setText(name);
        saveUsername(name);

        GroupManager.getInstance().updateGroupName(mGroup.getUserId(), name, new StatusListener() {
            @Override
            public void onUpdate(GroupRecord group) {
                GroupManager.getInstance().notifyGroupNameChanged(name, mGroup.getUserId());
                showToastIfPossible("Name changed", Toast.LENGTH_SHORT);
            }

            @Override
            public void onErrorMessage(int iCode, final String sMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveUsername(oldName);
                        refreshUi();
                        showToastIfPossible("Name wasn't changed: " + sMsg, Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    /**
     * Update stays disabled until the text differs from the starting name and is non-empty.
     * Starting from "Team", retyping "Team" or clearing the field keeps it disabled; "Team2"
     * enables it.
     */
    private void changeName(final String name) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.change_name_dialog, null);
        final EditText inputText = (EditText) viewGroup.findViewById(R.id.change_name_input);

        //Displays the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailsActivity.this);
        builder.setView(viewGroup);
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.setPositiveButton(R.string.update_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateName(inputText.getText().toString());
            }
        });

        final AlertDialog dialog = builder.create();
        //SHOW the specific dialog then change the state of the positive button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface p1) {
                // The positive button exists only once the dialog is shown, so it is disabled in
                // onShow rather than after create.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                openKeyboard(inputText);
            }
        });

        // Seeded and fully selected before the watcher is attached, so this setText does not
        // enable the button.
        inputText.setText(name);
        inputText.selectAll(); // select all data atleast just once, when opening the dialog.

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.equals(name, s) && !TextUtils.isEmpty(s));
            }
        });
        dialog.show();
    }

    /**
     * Saves the group name in the groups table and refreshes the UI.
     */
    protected void saveUsername(@Nullable String rollbackName) {
        // Writes the name into the record and the table, then reruns refreshUi. updateName uses it
        // both for the new name and, on failure, for the rollback.
        GroupsTable table = ((GroupsTable)mGroup.getTable());
        mGroup.setName(rollbackName);
        table.updateGroup(mGroup);
        refreshUi();
    }

    private void openKeyboard(@NonNull View viewToFocus) {
        viewToFocus.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Update the group avatar.
     */
    private void updateUserPhoto(@NonNull final ImageView groupAvatar, @Nullable Uri imageUri) {
        // A URI is decoded by PhotoUpdateTask, which reports back through onPhotoUpdated, and the
        // ABOVE rule gets -1. Without a URI, EDIT mode blanks the avatar; other modes load the
        // group picture with GroupAvatarLoadTask and anchor the avatar above the edit button.
        if (imageUri != null) {
            new UserMenuFragment.PhotoUpdateTask(KandyApplication.getInstance().getAppContext(), mGroup, this).execute(new Uri[]{imageUri});
            updateLayoutParamsForGroupImage(groupAvatar, RelativeLayout.ABOVE, -1);

        } else {
            if (mViewMode != null && mViewMode.equals(ViewMode.EDIT)) {
                groupAvatar.setImageBitmap(null);

            } else {
                new GroupAvatarLoadTask(groupAvatar, mViewMode).execute(mGroup.getUserId());
                updateLayoutParamsForGroupImage(groupAvatar, RelativeLayout.ABOVE, R.id.menu_item_edit);
            }
        }
    }

    @Override
    public void onPhotoUpdated(Bitmap bitmap) { // called by PhotoUpdateTask
        // CENTER_CROP fills the frame for a user-chosen photo, while GroupAvatarLoadTask uses
        // CENTER_INSIDE for the stored one.
        mGroupAvatar.setImageBitmap(bitmap);
        mGroupAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void updateLayoutParamsForGroupImage(@NonNull ImageView groupAvatar, int relativeSide, int relativExtra){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupAvatar
                .getLayoutParams();
        // addRule replaces any earlier value for the same verb, so repeated calls swap the ABOVE
        // anchor rather than adding rules.
        layoutParams.addRule(relativeSide, relativExtra);
        groupAvatar.setLayoutParams(layoutParams);
    }

    @Override
    public void onGroupsListChanged() {

    }

    @Override
    public void onGroupDestroyed(@NonNull com.ixroto.kandy.api.services.f.GroupDestroyed groupEvent) {
        // Finishes only when this group's UserId name equals the value taken from the event; each
        // link in the chain is null-checked first.
        if(mGroup != null && mGroup.getUserId() != null && groupEvent.h() != null
                && mGroup.getUserId().getName() != null
                && mGroup.getUserId().getName().equals(groupEvent.h().a())) {
            finish();
        }
    }

    @Override
    public void onGroupUpdated(@NonNull com.ixroto.kandy.api.services.f.GroupUpdated groupEvent) {
        // Ignored in EDIT mode, which leaves the edit copy's fields untouched. A matching update
        // otherwise reruns refreshUi on the UI thread.
        if (!mViewMode.equals(ViewMode.EDIT) &&
                mGroup != null && mGroup.getUserId() != null && groupEvent.h() != null
                && mGroup.getUserId().getName() != null
                && mGroup.getUserId().getName().equals(groupEvent.h().a())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUi();
                }
            });
        }
    }

    @Override
    public void onParticipantJoined(com.ixroto.kandy.api.services.group.ParticipantsJoined groupEvent) {
        refreshParticipantsList();
    }

    @Override
    public void onParticipantKicked(@NonNull com.ixroto.kandy.api.services.f.ParticipantsKicked groupEvent) {
        // Reloads the list, then scans the kicked addresses for the current user. On the first
        // match it toasts, finishes, opens HistoryLogsActivity and stops scanning.
        refreshParticipantsList();

        List<UserAddress> kandyParticipants = groupEvent.j();

        String currentUser = KandyApplication.getInstance().getUsername();
        for (UserAddress kandyParticipant : kandyParticipants) {
            UserId participant = UserIdConverter.fromKandyRecord(kandyParticipant);
            if (currentUser.equals(participant.getName())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastIfPossible("You were removed from the group", Toast.LENGTH_LONG);
                        finish();
                        startActivity(new Intent( GroupDetailsActivity.this, HistoryLogsActivity.class ) );
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onParticipantLeft(com.ixroto.kandy.api.services.f.ParticipantsLeft groupEvent) {
        refreshParticipantsList();
    }

    @Override
    protected void onResume() {
        // Re-reads the upload state, which may have changed while paused, then re-registers the
        // key and reloads shared media.
        showUploadIndicator(GroupManager.getInstance().isImageUpdating());
        GroupManager.getInstance().addKey(this);
        if (mSharedMediaManager != null) {
            mSharedMediaManager.reloadContent();
        }
        super.onResume();
    }

    private void refreshParticipantsList() {
        // Posted to the UI thread because GroupManager callbacks call it from their own threads.
        // The restarted loader recomputes admin state, the count and the rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().restartLoader(URL_LOADER, null, GroupDetailsActivity.this);
                refreshGroupImage();
            }
        });
    }

    private void refreshGroupImage() {
        // Redraws only when the stored image URI is null, which takes the avatar-load path in
        // updateUserPhoto.
        if(mGroup.getImageUri() == null)
            updateUserPhoto(mGroupAvatar, null);
    }

    final void showToastIfPossible(final String message, final int duration) {
        // Toasts only while mIsResumed is true, so messages raised while paused are dropped.
        // Worker threads may call it because the toast is posted with runOnUiThread.
        LogManager.info("GroupDetailsActivity:showToastIfPossible: isActivityResumed = "+ mIsResumed);
        if (mIsResumed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GroupDetailsActivity.this, message, duration).show();
                }
            });
        }
    }

    /**
     * View modes of the group details screen.
     */
    public static enum ViewMode {
        /**
         * onCreate's fallback branches never pick UNKNOWN; it is used only if an intent extra
         * names it.
         */
        UNKNOWN,
        VIEW_ONLY, EDIT, VIEW_AND_EDIT; // VIEW_AND_EDIT represents the regular modes that gives the user the options to
        // view/watch and edit data
    }

    /**
     * startEditMode
     */
    public void startEditMode(){
        // Copies this activity's intent so the same GROUP_ID is kept, switches the mode extra to
        // EDIT and starts the copy for ACTION_EDIT_GROUP. This instance stays underneath and
        // applies the result.
        Intent intent = new Intent(getIntent());
        intent.putExtra(GroupDetailsActivity.VIEW_MODE_KEY, ViewMode.EDIT.toString());
        closeKeyboard();

        startActivityForResult(intent, ACTION_EDIT_GROUP);
    }

    public void doneEditMode(){
        // Returns the local image URI, the pending-removal flag and the label text to the
        // launching instance, which applies them in parseEditExtras; this method makes no server
        // call itself.
        Intent data = new Intent();
        data.putExtra(GROUP_PHOTO_URI_KEY, mGroupPhotoUri);
        data.putExtra(REMOVE_IMAGE_KEY, mNeedToRemove);

        data.putExtra(GROUP_NAME, (mGroupNameTextView == null ? null : mGroupNameTextView.getText().toString()));
        setResult(Activity.RESULT_OK, data);
        closeKeyboard();
        mGroupPhotoUriTemporary = null;
        finish(); //the Data is returned to caller
    }

    public void cancelEditMode(){
        // CANCELED makes the launching instance re-apply its own current image and name in
        // onActivityResult.
        setResult(Activity.RESULT_CANCELED);
        closeKeyboard();
        finish();//the Data is returned to caller
    }

    private void closeKeyboard() {
        if(mGroupNameTextView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mGroupNameTextView.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 5551 is the contacts request made in onCreate and refreshes the UI once handled. 5557
        // reloads shared media when storage read is granted, then requests contacts. The image
        // codes resume whatever selectImage started, and view and remove run only when every
        // permission was granted.
        switch (requestCode) {
            case 5551:
                ContactsManager.handlePermissionResult(this, permissions, grantResults, new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                    }
                });
                return;
            case 5557:
                for (int i = 0; i < grantResults.length; i++) {
                    String permission = permissions[i];
                    if (permission.equals("android.permission.READ_EXTERNAL_STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mSharedMediaManager.reloadContent();
                    }
                }
                ContactsManager.requestContactsPermissions(this, 5551);
                return;

            case PICK_IMAGE_REQUEST: case TAKE_PHOTO_REQUEST:
                if (PICK_IMAGE_REQUEST == requestCode) {
                    if (!isPermissionsGranted(permissions, grantResults)) {
                        return;
                    } else {
                        ActivityIntentHelper.pickImage(this, PICK_IMAGE_REQUEST);
                    }
                } else if (TAKE_PHOTO_REQUEST == requestCode) {
                    // The camera output URI is recomputed exactly as in selectImage so the retried
                    // capture writes to the same temporary file.
                    Uri outPutImageUt = mGroupPhotoUriTemporary;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        outPutImageUt = FileHelper.toFileProviderUri(mGroupPhotoUriTemporary);
                    }
                    ActivityIntentHelper.handlePermissionResult(GroupDetailsActivity.this, permissions, grantResults, outPutImageUt, TAKE_PHOTO_REQUEST);
                }
                break;

            case VIEW_IMAGE_REQUEST:
                if (isPermissionsGranted(permissions, grantResults)) {
                    showImage(mGroupAvatar);
                }
                break;

            case REMOVE_IMAGE_REQUEST:
                if (isPermissionsGranted(permissions, grantResults)) {
                    removeImagePath(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fails on the first denied permission. When shouldShowRequestPermissionRationale returns
     * false for it, the app shows its own storage explanation before returning false.
     */
    private boolean isPermissionsGranted(String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(GroupDetailsActivity.this, permissions[i])) {
                    PermissionUtils.showPermissionRationale(GroupDetailsActivity.this, getString(R.string.permissions_storage_for_profile, getString(R.string.app_name)), null);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onGroupNameChanged(String groupName, UserId id) {
    }

    @Override
    public void onGroupImageChanged(UserId groupId) {
        // Posted to the main looper because the event may arrive on another thread. Hiding the
        // indicator re-enables image editing, and refreshUi reloads the group.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showUploadIndicator(false);
                refreshUi();
            }
        });
    }

    /**
     * Action run by showConfirmation when the positive button is pressed.
     */
    private interface ConfirmationCallback {
        void onConfirm();
    }

    /**
     * AsyncTask for loading group's image
     */
    private static final class GroupAvatarLoadTask extends AsyncTask<UserId, Void, Bitmap> {
        /**
         * The ImageView is held weakly so a pending load does not keep a destroyed screen's views
         * reachable.
         */
        private WeakReference<ImageView> imageViewRef;
        private ViewMode viewMode;

        private GroupAvatarLoadTask(ImageView groupAvatar, ViewMode viewMode) {
            this.imageViewRef = new WeakReference<>(groupAvatar);
            this.viewMode = viewMode;
        }

        @NonNull
        @Override
        protected Bitmap doInBackground(@NonNull UserId... params) {

            // Checks the VolleyManager bitmap cache keyed by the group name first. On a miss it
            // builds the contact from its user id, takes the full photo and caches it, which may
            // be null. The result is shaped as a circle or rectangle per feature flag, with the
            // default group avatar resource passed for a missing image.
            GroupContact groupContact = new GroupContact(params[0]);

            Bitmap groupImage = VolleyManager.getInstance().getBitmap(groupContact.getUserId().getName());

            if (groupImage == null) {

                KandyApplication.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.group_avatar);
                groupContact.buildFromUserId(groupContact.getUserId());
                groupImage = groupContact.getFullPhoto();

                VolleyManager.getInstance().putBitmap(groupContact.getUserId().getName(), groupImage);
            }

            return (FeatureConfig.getBoolean2("feature_group_image_as_circle")) ?
                    UiHelper.makeCircleBitmap(groupImage, R.drawable.group_avatar_default)
                    :
                    UiHelper.makeRectBitmap(groupImage, R.drawable.group_avatar_default);
        }

        @Override
        protected void onPostExecute(@Nullable Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Does nothing if the view is gone. A null bitmap shows the default avatar drawable,
            // and the scale type and background are reset on every load.
            if (imageViewRef != null && imageViewRef.get() != null) {
                if (bitmap == null) {
                    LogManager.info("UpdateGroupImageTask:onPostExecute:  bitmap is null  ");
                    imageViewRef.get().setImageDrawable(
                            KandyApplication.getInstance().getAppContext().getResources().getDrawable(R.drawable.group_avatar_default));
                } else {

                    imageViewRef.get().setImageBitmap(bitmap);
                }

                imageViewRef.get().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Drawable d = KandyApplication.getInstance().getAppContext().getResources().getDrawable(R.drawable.profile_image_bg);
                UiHelper.setViewBackground(imageViewRef.get(), d);
            } else {
                LogManager.info("UpdateGroupImageTask:onPostExecute:  image view is null  ");
            }
        }
    }

}
