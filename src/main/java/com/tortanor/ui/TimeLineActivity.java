/*
 * Runs the chat timeline screen for a one-to-one, group or new-group conversation, with its
 * compose field, send button, chat/SMS toggle and attachment panels. Conversation logic sits in a
 * ChatScreen built from the intent extras or saved state, which calls back through
 * mChatStateHelperCallback, while attachments go through a RichMessageHelper that calls back
 * through mRichMessageCallback. onCreate builds both helpers, binds the views, adds the panels and
 * then starts IntentShareTask. Text edits, toggle changes and attachment changes lead to
 * updateSendLayoutState, which picks one SendLayoutState and sets the buttons, hint and panels to
 * match. Group events registered in onCreate and removed in onDestroy refresh the title and action
 * bar and run a background membership check.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.PagerTabStrip;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.talsatix.ContactFactory;
import com.talsatix.ContactManager;
import com.talsatix.GroupManager;
import com.talsatix.GroupRecord;
import com.talsatix.StatusListener;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.TimerState;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.camera.CallType;
import com.talsatix.chat.ChatInputExtension;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.ChatPanelManager;
import com.talsatix.chat.ChatScreen;
import com.talsatix.chat.GroupChatStateHelper;
import com.talsatix.chat.NewGroupChatStateHelper;
import com.talsatix.chat.PanelHost;
import com.talsatix.chat.RichMessageHelper;
import com.talsatix.chat.wallpaper.TimelineWallpaperManager;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.ServiceSession;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.log.LogManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.Contact;
import com.talsatix.contacts.ContactIdentity;
import com.talsatix.db.GroupsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.BaseMediaDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.dto.MediaDTO;
import com.talsatix.event.ChatMessage;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.SmsSendHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.session2.ContactContext;
import com.talsatix.sticker.ChatStickersHelper;
import com.talsatix.ui.HintLayout;
import com.talsatix.ui.MapViewHelper;
import com.talsatix.ui.WindowStack;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.chat.TimeLineFragment;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The group callbacks below post every view change with runOnUiThread and never touch views
 * directly. The panel methods near the end serve PanelHost, and getChatUserId and getDidIn serve
 * ContactIdentity by delegating to the current ChatScreen.
 */
public class TimeLineActivity extends MenuActivity implements com.ixroto.kandy.api.services.group.m, GroupManager.GroupListener, PanelHost, ContactIdentity {
    /**
     * Request codes for activities and permission prompts.
     */
    public static final int CAPTURE_VIDEO_FROM_CAMERA = 102;
    public static final int CONTEXT_CANCEL_ACTION = 93;
    public static final int CONTEXT_DELETE_ACTION = 91;
    public static final int CONTEXT_DELETE_ALL_ACTION = 92;
    public static final int CONTEXT_DELETE_CONTACT_ACTION = 94;
    /**
     * Storage permission request codes used before picking a photo or a video. On grant,
     * onRequestPermissionsResult opens the matching picker.
     */
    public static final int EXTERNAL_STORAGE_FOR_SELECT_PHOTO_REQUEST = 8000;
    public static final int EXTERNAL_STORAGE_FOR_SELECT_VIDEO_REQUEST = 8002;
    public static final int FORWARD_IM = 106;
    /**
     * Used by startActivityForResultForChat. onActivityResult checks for this code when the result
     * is cancelled.
     */
    public static final int NEW_CHAT_REQUEST_CODE = 1000;
    public static final int OPEN_MAP_FOR_SHARE = 107;
    public static final int REQUEST_PICK_CONTACT = 105;
    public static final int REQUEST_PICK_FILES = 108;
    public static final int SELECT_AUDIO_FILE = 103;
    public static final int SELECT_PHOTO = 100;
    public static final int SHARE_CONTACT_PERMISSION_REQUEST = 8005;
    /**
     * SHARE_FILE_REQUEST opens the file picker once access is granted. SHARE_MEDIA_REQUEST replays
     * pendingShareIntent, which IntentShareTask stores when it asks for access.
     */
    public static final int SHARE_FILE_REQUEST = 8007;
    public static final int SHARE_MEDIA_REQUEST = 8006;
    /**
     * After this request, onRequestPermissionsResult checks the current write-storage permission
     * state rather than grantResults.
     */
    public static final int STICKERS_MEDIA_REQUEST = 8008;
    public static final int TAKE_PICTURE_FROM_CAMERA = 101;
    /**
     * Bundle key under which onSaveInstanceState stores mTextingMethod and restoreFromState reads
     * it back.
     */
    private static final String TEXTING_METHOD = "texting_method";
    public static final int VALIDATE_SEND_MEDIA = 104;
    public static final String VCF_MIMETYPE = "text/vcard";
    @Nullable
    private ImageView mChatSend;
    /**
     * Created in onCreate and created again from the new extras in onNewIntent. Code reads this
     * field each time, so it always gets the current screen, and casts it to GroupChatStateHelper
     * or NewGroupChatStateHelper where a subtype feature is needed.
     */
    @Nullable
    private ChatScreen mChatStateHelper;
    @Nullable
    private ChatStickersHelper mChatStickersHelper;
    @Nullable
    EditText mChatTextInput;
    /**
     * Holds the non-cancelable progress dialog shown while a new group registers. The registration
     * callbacks and onDestroy dismiss it.
     */
    private Dialog mDialog;
    /**
     * Set when group registration created fewer participants than were selected. onResume shows it
     * once and then clears it.
     */
    @Nullable
    private String mGroupCreationMessage;
    @Nullable
    private ViewGroup mGroupSendWrapper;
    /**
     * Assigned in sendText once the network check passes, carrying the pending items and service
     * id. attachConnectionMonitor calls ensureConnected on whichever session was stored last.
     */
    private ServiceSession mMiniServerConnectionMonitor;
    private ChatPanelManager mPanelManager;
    RichMessageHelper mRichMessageHelper;
    @Nullable
    private ViewGroup mRoot;
    @Nullable
    private TextView mSMSRate;
    @Nullable
    private CheckBox mSendMethodToggleButton;
    @Nullable
    private ImageView mToggleIconsKeyboardButton;
    @Nullable
    private ImageView mVoiceRecording;
    /**
     * Set by IntentShareTask when storage access is missing. SHARE_MEDIA_REQUEST consumes it once
     * on grant and then clears it.
     */
    @Nullable
    Intent pendingShareIntent;
    /**
     * A cached pool creates threads as needed and reuses idle ones. It runs MembershipChecker
     * instances and any work the ChatScreen submits through executeTask.
     */
    private final ExecutorService mTaskPool = Executors.newCachedThreadPool();
    /**
     * Gives RichMessageHelper access to activity services: launching activities, dialogs,
     * send-button state and sending.
     */
    private final RichMessageHelper.ChatHost mRichMessageCallback = new RichMessageHelper.ChatHost() {
        @Override
        public final void startActivity(Intent intent) {
            TimeLineActivity.this.startActivity(intent);
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            // Closes every panel before launching. The result comes back through onActivityResult
            // with the given request code.
            TimeLineActivity.this.mPanelManager.hideAllPanels();
            TimeLineActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public final boolean hasSelectedContact() {
            return TimeLineActivity.this.isContainParticipents();
        }

        @Override
        @NonNull
        public final AlertDialog.Builder createAlertBuilder() {
            return new AlertDialog.Builder(TimeLineActivity.this);
        }

        @Override
        @Nullable
        public final View getChatView() {
            return TimeLineActivity.this.mChatTextInput;
        }

        @Override
        public final void showDialogFragment(@NonNull BaseAlertDialogFragment baseAlertDialogFragment) {
            // FragmentManager throws IllegalStateException when a dialog is shown after the
            // activity has saved its state. In that case the dialog is dropped and only logged.
            try {
                baseAlertDialogFragment.show(TimeLineActivity.this.getSupportFragmentManager(), "dialog");
            } catch (IllegalStateException e) {
                LogManager.debug("TimeLineActivity:showDialog failed to show dialog " + e);
            }
        }

        @Override
        public final void setInputEnabled(boolean enabled) {
            LogManager.debug("TimeLineActivity:updateChatSendAndToggleButtonEnabled = " + enabled);
            TimeLineActivity.this.mChatSend.setEnabled(enabled);
            TimeLineActivity.this.mSendMethodToggleButton.setEnabled(enabled);
        }

        @Override
        public final void clearAttachments() {
            TimeLineActivity.this.mChatStateHelper.refresh();
        }

        @Override
        public final void notifyAttachmentsChanged() {
            // Recomputes the send-button state first. The send/toggle swap is redone only while
            // the toggle is on screen.
            TimeLineActivity.this.onParticipentOrDataToSendChanged();
            if (TimeLineActivity.this.mSendMethodToggleButton.isShown()) {
                LogManager.debug("TimeLineActivity:addMediaToSend toggelSendButtonVisibility()");
                TimeLineActivity.this.toggleSendButtonVisibility();
            }
        }

        @Override
        public final void startCall() {
            TimeLineActivity.this.mChatStateHelper.startCall();
        }

        // Only a new group chat registers the group before sending: group chat enabled, group
        // supported, and a NewGroupChatStateHelper screen. Its items wait for onUpdate and then go
        // out with the group service id. Every other chat sends at once with a null service id.
        @Override
        public final void sendMediaList(@NonNull final ArrayList<ChatMessageItem> items) {
            if (FeatureConfig.isEnabled("featureEnable_groupChat") && TimeLineActivity.this.mChatStateHelper.isGroupSupported() && (TimeLineActivity.this.mChatStateHelper instanceof NewGroupChatStateHelper)) {
                TimeLineActivity.this.mDialog = TransparentProgressDialog.showNonCancelable(TimeLineActivity.this, TimeLineActivity.this.getString(R.string.please_wait));
                ((NewGroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).registerGroup(new StatusListener() {
                    @Override
                    public final void onUpdate(@NonNull GroupRecord groupRecord) {
                        LogManager.debug("TimeLineActivity.initChatSend().new OnClickListener() {...}.onClick(...).new FringGroupResponseListener() {...}:onRequestSucceded: fringGroup: " + groupRecord);
                        int selectedCount = ((NewGroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).getContacts().size();
                        int createdCount = groupRecord.getParticipants().size();
                        // For example, selecting 5 contacts and getting back a group with 3
                        // participants stores a message built from 2 and 5 for onResume to show.
                        if (selectedCount > createdCount) {
                            TimeLineActivity.this.mGroupCreationMessage = TimeLineActivity.this.getString(R.string.text_timeline_group_some_participants_add_failed_text, Integer.valueOf(selectedCount - createdCount), Integer.valueOf(selectedCount));
                        }
                        ((NewGroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).setConversation(groupRecord);
                        // sendText clears the input field and updates buttons, so it is posted to
                        // the UI thread.
                        TimeLineActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                TimeLineActivity.this.sendText(items, GroupsTable.getGroupServiceId());
                                TimeLineActivity.this.onParticipentOrDataToSendChanged();
                            }
                        });
                        if (TimeLineActivity.this.mDialog.isShowing()) {
                            TimeLineActivity.this.mDialog.dismiss();
                        }
                    }

                    @Override
                    public final void onErrorMessage(int responseCode, String error) {
                        // On failure the items are not sent. The dialog is closed and a toast is
                        // shown.
                        if (TimeLineActivity.this.mDialog.isShowing()) {
                            TimeLineActivity.this.mDialog.dismiss();
                        }
                        LogManager.error("TimeLineActivity.initChatSend().new OnClickListener() {...}.onClick(...).new FringGroupResponseListener() {...}:onRequestFailed: responseCode: " + responseCode + " err: " + error);
                        TimeLineActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(TimeLineActivity.this, TimeLineActivity.this.getString(R.string.failed_to_register_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                return;
            }
            TimeLineActivity.this.sendText(items, null);
        }

        @Override
        @NonNull
        public final MapViewHelper createMapHelper(GoogleMap googleMap) {
            return new MapViewHelper(TimeLineActivity.this, googleMap);
        }

        @Override
        public final void finishSharing() {
            ChatScreen chatScreen = TimeLineActivity.this.mChatStateHelper;
            CallType callType = CallType.AUDIO;
        }

        @Override
        @NonNull
        public final Activity getActivity() {
            return TimeLineActivity.this;
        }

        @Override
        public final ArrayList<Contact> getSelectedContacts() {
            return TimeLineActivity.this.mChatStateHelper.getContacts();
        }
    };
    /**
     * Gives the ChatScreen what it needs from the activity: state queries, sending, launching
     * activities, thread hops and button refreshes.
     */
    @NonNull
    private ChatScreen.ChatScreenView mChatStateHelperCallback = new ChatScreen.ChatScreenView() {
        @Override
        public final boolean hasTextToSend() {
            return TimeLineActivity.this.isContainTextToSend();
        }

        @Override
        public final boolean isSmsUnavailableOrMediaPending() {
            // True when SMS text is turned off or when attachments are waiting to be sent.
            return !FeatureConfig.isEnabled("featureEnable_SMSText") || TimeLineActivity.this.isContainMediaToSend();
        }

        @Override
        public final boolean isActivityFinishing() {
            return TimeLineActivity.this.isFinishing();
        }

        @Override
        @NonNull
        public final Context getContext() {
            return TimeLineActivity.this;
        }

        @Override
        public final FragmentManager getFragmentManager() {
            return TimeLineActivity.this.getSupportFragmentManager();
        }

        @Override
        @Nullable
        public final TextingMethod getTextingMethod() {
            return TimeLineActivity.this.mTextingMethod;
        }

        @Override
        public final void sendMessages(@NonNull ArrayList<ChatMessageItem> items, TServiceId tServiceId) {
            TimeLineActivity.this.sendText(items, tServiceId);
        }

        @Override
        public final void executeTask(@NonNull Runnable runnable) {
            // Work runs on mTaskPool, not on the UI thread.
            TimeLineActivity.this.mTaskPool.execute(runnable);
        }

        @Override
        public final void onChatClosed(UserId userId) {
            // Closes panels, removes this chat from WindowStack and clears CommHandler's current
            // user id, then finishes; onBackPressed uses the same sequence.
            TimeLineActivity.this.mPanelManager.hideAllPanels();
            WindowStack.getInstance().close(WindowStack.WindowType.Chat, userId);
            CommHandler.getInstance().setUserId(null);
            TimeLineActivity.this.finish();
        }

        @Override
        public final void runOnUi(Runnable runnable) {
            TimeLineActivity.this.runOnUiThread(runnable);
        }

        @Override
        public final void setTextingMethod(TextingMethod textingMethod) {
            TimeLineActivity.this.mTextingMethod = textingMethod;
        }

        // When finishAfter is true, this screen finishes after the new activity is launched.
        @Override
        public final void startActivityFromScreen(Intent intent, boolean finishAfter) {
            TimeLineActivity.this.startActivity(intent);
            if (finishAfter) {
                TimeLineActivity.this.finish();
            }
        }

        @Override
        public final void showNativeOnlyDialog() {
            SmsSendHelper.showNativeChatsOnlyDialog(TimeLineActivity.this, null, null);
        }

        @Override
        public final boolean showSmsWarning(@NonNull ArrayList<ChatMessageItem> items) {
            return SmsSendHelper.showTextOverSmsWarning(TimeLineActivity.this, items, false);
        }

        @Override
        public final void refreshSendButtons() {
            TimeLineActivity.this.updateToggleAndSendButtons();
        }

        @Override
        public final void attachConnectionMonitor() {
            // Uses the session stored by the last sendText that got past the network check.
            TimeLineActivity.this.mMiniServerConnectionMonitor.ensureConnected(TimeLineActivity.this);
        }

        @Override
        public final boolean sendOrPromptNative(@NonNull ArrayList<ChatMessageItem> items, @NonNull GsmContact gsmContact) {
            return SmsSendHelper.sendOrPromptNative(TimeLineActivity.this, items, gsmContact);
        }

        @Override
        public final void updateTitleAndSend() {
            // Send state is refreshed before the title is taken from the ChatScreen.
            TimeLineActivity.this.onParticipentOrDataToSendChanged();
            TimeLineActivity.this.setTitle(TimeLineActivity.this.mChatStateHelper.getTitle());
        }

        @Override
        public final void startActivityForResultForChat(Intent intent) {
            // onActivityResult checks for this code when the contact
            // selector is cancelled.
            TimeLineActivity.this.startActivityForResult(intent, NEW_CHAT_REQUEST_CODE);
        }

        @Override
        public final void applyTabFont(@NonNull PagerTabStrip pagerTabStrip) {
            TimeLineActivity.this.setTabStrinpFont(pagerTabStrip);
        }

        @Override
        @Nullable
        public final EditText getInputField() {
            return TimeLineActivity.this.mChatTextInput;
        }

        @Override
        @Nullable
        public final View getSendButton() {
            return TimeLineActivity.this.mChatSend;
        }

        @Override
        public final void setToggleIconVisibility(int visibility) {
            TimeLineActivity.this.mToggleIconsKeyboardButton.setVisibility(visibility);
        }

        @Override
        public final void onContactProfileChanged() {
            LogManager.debug("TimeLineActivity:onContactProfileChanged()");
            // Reloads the default avatar and redraws only when the current fragment is a
            // TimeLineFragment whose adapter is a TimelineAdapter. Any other fragment or adapter
            // is left unchanged.
            Fragment currentFragment = ((GroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).getCurrentFragment();
            if (currentFragment instanceof TimeLineFragment) {
                ExpandableListAdapter adapter = ((TimeLineFragment) currentFragment).getListAdapter();
                if (adapter instanceof TimelineAdapter) {
                    LogManager.debug("TimeLineActivity:onContactProfileChanged():notifyDataSetChanged()");
                    ((TimelineAdapter) adapter).loadDefaultAvatar();
                    ((TimelineAdapter) adapter).notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Starts as UNKNOWN. The ChatScreen, the toggle's checked-change listener and saved state
     * change it. updateToggleButton maps TEXT_OUT to a checked toggle and FRING_CHAT to an
     * unchecked one.
     */
    @Nullable
    private TextingMethod mTextingMethod = TextingMethod.UNKNOWN;
    @NonNull
    private TimerState mTypingEngine = new TimerState();
    @NonNull
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            Rect rect = new Rect();
            TimeLineActivity.this.mRoot.getWindowVisibleDisplayFrame(rect);
            // For example, a root view 1080 tall with a visible frame bottom of 600 gives a height
            // of 480.
            int height = TimeLineActivity.this.mRoot.getRootView().getHeight() - rect.bottom;
            LogManager.error("Panel Height Changed. Height different : " + height);
            // The action bar is hidden only in landscape, and only when the
            // covered height exceeds the real display height plus
            // ChatPanelManager.keyboardHeightMinDiff. In every other case it is shown again if
            // hidden.
            if (height > ChatPanelManager.getRealDisplaySize(TimeLineActivity.this).y + ChatPanelManager.keyboardHeightMinDiff && TimeLineActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (TimeLineActivity.this.getSupportActionBar().isShowing()) {
                    TimeLineActivity.this.getSupportActionBar().hide();
                    return;
                }
                return;
            }
            if (!TimeLineActivity.this.getSupportActionBar().isShowing()) {
                TimeLineActivity.this.getSupportActionBar().show();
                // shown also where the screens show their title bar instead: the title bar's title row,
                // which would show the same title under it, is hidden (its Back to call stays)
                ((View) TimeLineActivity.this.mTitleFragment.getView().findViewById(R.id.menu_top_title_layout).getParent()).setVisibility(View.GONE);
            }
        }
    };
    /**
     * Given to RichMessageHelper.setListener. createDialog supplies the progress dialog shown
     * while capturing, and the other two callbacks only log.
     */
    @NonNull
    private RichMessageHelper.DialogCallback captureListener = new RichMessageHelper.DialogCallback() {
        @Override
        @NonNull
        public final Dialog createDialog() {
            LogManager.debug("TimeLineActivity:onStartCapturing");
            return DialogHelper.showProgressDialog(TimeLineActivity.this, null, TimeLineActivity.this.getString(R.string.please_wait));
        }

        @Override
        public final void onCancel() {
            LogManager.debug("TimeLineActivity:onFinishCapturing");
        }

        @Override
        public final void onError(@NonNull Exception exc) {
            LogManager.debug("TimeLineActivity:onError Exception= " + exc.getMessage());
        }
    };
    /**
     * Sender number for the text item built in sendMessageItems. Only createMessageItems sets it,
     * for TEXT_OUT with the selectable-number feature on; otherwise it keeps the value from an
     * earlier send, starting at null.
     */
    private DidDTO smsFrom = null;
    @NonNull
    private ContactManager.ContactEventListener mBuddyListListener = new ContactManager.EmptyContactsListener() {
        @Override
        public final void onEventsTableUpdated(@NonNull final HashMap<Long, GsmContact> contacts) {
            if (TimeLineActivity.this.mChatStateHelper == null || TimeLineActivity.this.mChatStateHelper.getDidIn() == null || !(TimeLineActivity.this.mChatStateHelper instanceof GroupChatStateHelper)) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // For a group, a contact matches when it is a participant of the group; for a
                    // single chat, when its user id equals the chat's. Each matching contact posts
                    // its own reload, so three matching contacts reload the list three times.
                    for (GsmContact gsmContact : contacts.values()) {
                        if (gsmContact != null && (TimeLineActivity.this.mChatStateHelper.isGroup() ? GroupsTable.isParticipantInGroup(TimeLineActivity.this.mChatStateHelper.getUserId(), gsmContact.getUserId()) : TimeLineActivity.this.mChatStateHelper.getUserId().equals(gsmContact.getUserId()))
                                && TimeLineActivity.this != null) {
                            TimeLineActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Fragment currentFragment = ((GroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).getCurrentFragment();
                                    if (currentFragment instanceof TimeLineFragment) {
                                        ExpandableListAdapter adapter = ((TimeLineFragment) currentFragment).getListAdapter();
                                        if (adapter instanceof TimelineAdapter) {
                                            ((TimelineAdapter) adapter).reloadFromStart(false, false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    };

    /** Checks in the background whether the user is still a member of the group. */
    private final class MembershipChecker implements Runnable {
        private final UserId groupId;
        private final UserId userId;

        public MembershipChecker(UserId groupId, UserId userId) {
            this.groupId = groupId;
            this.userId = userId;
        }

        /**
         * The group table lookup runs on the pool thread. The view change is posted back and
         * skipped if the activity is finishing by then.
         */
        @Override
        public final void run() {
            final boolean isParticipantInGroup = GroupsTable.isParticipantInGroup(this.groupId, this.userId);
            LogManager.debug("TimeLineActivity.MembershipChecker:run: in group = " + isParticipantInGroup + ", groupId = " + this.groupId + ", userId = " + this.userId);
            TimeLineActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (TimeLineActivity.this.isFinishing()) {
                        return;
                    }
                    TimeLineActivity.this.onGroupMembershipChecked(isParticipantInGroup);
                }
            });
        }
    }

    /**
     * Chosen by updateSendLayoutState and applied by changeSendLayoutState.
     */
    public enum SendLayoutState {
        NO_PARTICIPENT,
        SMS_PARTICIPENT,
        CHAT_PARTICIPENT,
        CHAT_CHAT_PARTICIPENT,
        CHAT_SMS_PARTICIPENT,
        NO_INPUT_VOICE_ENABLED
    }

    /**
     * FRING_CHAT corresponds to an unchecked toggle and TEXT_OUT to a checked one. Sending over
     * SMS requires TEXT_OUT, and attachments require FRING_CHAT.
     */
    public enum TextingMethod {
        UNKNOWN,
        FRING_CHAT,
        TEXT_OUT
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        // Returns before any helper or view exists, so onDestroy and other lifecycle methods have
        // to cope with null helpers.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        // Too many items in a SEND_MULTIPLE is rejected before anything is built, with a toast
        // that shows the configured maximum.
        if (!validSharedFilesCount(intent)) {
            Toast.makeText(this, getString(R.string.too_much_images) + " " + FeatureConfig.getInt("feature_mediaSharing_maximum_number_of_share_items"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        this.mRichMessageHelper = new RichMessageHelper(this, this.mRichMessageCallback, this);
        this.mRichMessageHelper.setListener(this.captureListener);
        // Intent extras take priority over the saved bundle when the ChatScreen is built. Only one
        // of restoreFromState or parseInputExtras runs.
        this.mChatStateHelper = ChatScreen.create(this.mChatStateHelperCallback, extras != null ? extras : bundle);
        if (bundle != null) {
            restoreFromState(bundle);
        } else if (extras != null) {
            parseInputExtras(extras);
        }
        overridePendingTransition(R.anim.push_up_in, R.anim.hold);
        setContentView(R.layout.chat);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        this.mRoot = (ViewGroup) findViewById(R.id.dropImageZoneLayout);
        SurfaceView surfaceView = new SurfaceView(getApplicationContext());
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        this.mRoot.addView(surfaceView);
        // The views must be bound before bindViews, setRootView and the panels, because all of
        // these take mRoot or mChatTextInput.
        initChatViews();
        if (RichMessageHelper.isMediaEnabled()) {
            this.mRichMessageHelper.bindViews(this.mRoot);
        } else {
            // The attach button disappears when media is disabled.
            findViewById(R.id.attach).setVisibility(View.GONE);
        }
        this.mChatStateHelper.setRootView(this.mRoot);
        // As for a new intent: the screen settles its texting method (chat or SMS) for the sends.
        this.mChatStateHelper.refresh();
        // Needs the panel view from the ChatScreen, so it comes after setRootView and refresh.
        this.mPanelManager = new ChatPanelManager(this, this.mRoot, this.mChatStateHelper.getPanelView(), this);
        if (FeatureConfig.isEnabled("feature_enable_stickers")) {
            this.mChatStickersHelper = new ChatStickersHelper(this, this.mRoot, this.mRichMessageCallback);
            this.mPanelManager.addPanel(this.mChatStickersHelper);
        }
        this.mPanelManager.addPanel(new ChatInputExtension(this, this.mRoot, this.mChatTextInput));
        // Sharing starts after the compose field exists, because the text branch of
        // IntentShareTask writes into mChatTextInput.
        handleIntentAction(intent);
        initSmsRate();
        initChatSendEditTextSettings();
        initSendMethodToggleButtonSettings();
        updateToggleAndSendButtons();
        initChatSend();
        if (this.mChatStateHelper instanceof GroupChatStateHelper) {
            this.mHintLayout.showHint("layHint1");
        }
        ContactManager commConnection = KandyApplication.getInstance().getCommConnection();
        if (commConnection != null) {
            commConnection.addListener(this.mBuddyListListener);
        }
        subscribeOnGroupDetailsListener();
        this.mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this.mOnGlobalLayoutListener);
        // Each selected MediaDTO's albumName is looked up as an event uuid on the background
        // handler. Events that have content are marked prepared and sent again, and events not
        // found are skipped.
        if (getIntent().hasExtra("SELECTED_MEDIA_KEY")) {
            KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
                @Override
                public final void run() {
                    final ArrayList<ChatMessageItem> items = new ArrayList<>();
                    ArrayList selectedMedia = TimeLineActivity.this.getIntent().getParcelableArrayListExtra("SELECTED_MEDIA_KEY");
                    if (selectedMedia != null) {
                        for (MediaDTO mediaDTO : (ArrayList<MediaDTO>) selectedMedia) {
                            ChatMessage chatMessage = (ChatMessage) EventsTable.getEventByUuid(mediaDTO.albumName);
                            if (chatMessage != null && chatMessage.getContent() != null) {
                                chatMessage.getContent().setPrepared();
                                items.add(chatMessage.getContent());
                            }
                        }
                    }
                    // The service id depends on whether the contact held by ContactContext is
                    // blocked.
                    final TServiceId tServiceId = ContactContext.getContact().isBlocked() ? TServiceId.EOFServiceId : TServiceId.EfringOut;
                    TimeLineActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            TimeLineActivity.this.sendText(items, tServiceId);
                        }
                    });
                }
            });
        }
    }

    /**
     * The rate label keeps its space in the layout while hidden.
     */
    private void initSmsRate() {
        if (isSmsRateSupported()) {
            this.mSMSRate.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            this.mSMSRate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the operation-rate feature flag that initSmsRate checks.
     */
    private boolean isSmsRateSupported() {
        return FeatureConfig.isEnabled("featureEnable_operationRate");
    }

    /**
     * Each call starts a new thread. Both onCreate and the SHARE_MEDIA_REQUEST replay go through
     * here.
     */
    private void handleIntentAction(@Nullable Intent intent) {
        if (intent != null) {
            new Thread(new IntentShareTask(this, intent)).start();
        }
    }

    /**
     * Builds a MediaDTO when filePath begins with "image" or "video", taking mediaType from the URI's
     * last path segment. A segment of "42" gives 42; a non-numeric segment leaves the default and
     * is only logged. Any other filePath gives a plain BaseMediaDTO. In both cases filePath becomes the DTO
     * id.
     */
    final void handleSharedUri(@NonNull String filePath, @NonNull ArrayList<BaseMediaDTO> mediaList, @NonNull Uri uri) {
        BaseMediaDTO baseMediaDTO;
        // Only a null result matters here. The prefix test runs on the file path string itself,
        // not on a MIME type.
        if (getTypeByIntentType(filePath) != null) {
            baseMediaDTO = new MediaDTO();
            try {
                ((MediaDTO) baseMediaDTO).mediaType = Integer.parseInt(uri.getLastPathSegment());
            } catch (Exception e) {
                LogManager.warn("TimeLineActivity:convertUriToMediaDTO error " + e);
            }
        } else {
            baseMediaDTO = new BaseMediaDTO();
        }
        baseMediaDTO.uri = uri;
        baseMediaDTO.id = filePath;
        mediaList.add(baseMediaDTO);
    }

    /**
     * Matches by prefix only, so "image/png" gives "image", "video/mp4" gives "video", and
     * anything else gives null.
     */
    private String getTypeByIntentType(@NonNull String type) {
        if (type.startsWith("image")) {
            return "image";
        }
        if (type.startsWith("video")) {
            return "video";
        }
        return null;
    }

    /**
     * Stores the new intent so later getIntent calls return it. The ChatScreen is rebuilt from its
     * extras only, with no saved bundle to fall back on, and then the root, buttons, top menu and
     * action bar are set up again.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        this.mChatStateHelper = ChatScreen.create(this.mChatStateHelperCallback, extras);
        if (extras != null) {
            parseInputExtras(extras);
        }
        this.mChatStateHelper.setRootView((ViewGroup) findViewById(R.id.dropImageZoneLayout));
        this.mChatStateHelper.refresh();
        updateToggleAndSendButtons();
        setTopMenu();
        setActionBar();
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        this.mChatStateHelper.attachTitleFragment(this.mTitleFragment);
        setTitle(this.mChatStateHelper.getTitle());
        // Last-seen is shown only for a chat that has no DID.
        if (this.mChatStateHelper.getDidIn() == null) {
            setShowLastSeenOn(getChatUserId());
        }
    }

    public void setTypingTitle(UserId userId, boolean isTyping) {
        setTyping(userId, isTyping);
    }

    /**
     * A group gets a small title, a round photo icon and a title click that opens group details.
     * For a single chat, a title click shows contact info only when the screen is a
     * GroupChatStateHelper.
     */
    @Override
    protected void setActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (this.mChatStateHelper.isGroup()) {
            setTitleTextAppearance(this, R.style.Toolbar_SmallTitle);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(createGroupIcon());
            setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    TimeLineActivity.this.onGroupTitleClick();
                }
            });
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (TimeLineActivity.this.mChatStateHelper instanceof GroupChatStateHelper) {
                        ((TimeLineFragment) ((GroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).getCurrentFragment()).showContactInfo();
                    }
                }
            });
        }
        super.setActionBar();
    }

    /**
     * Prefers the TimeLineFragment's own group details. Otherwise it starts GroupDetailsActivity
     * with the chat user id's name as the group id.
     */
    private void onGroupTitleClick() {
        if (this.mChatStateHelper instanceof GroupChatStateHelper) {
            Fragment currentFragment = ((GroupChatStateHelper) this.mChatStateHelper).getCurrentFragment();
            if (currentFragment instanceof TimeLineFragment) {
                ((TimeLineFragment) currentFragment).openGroupDetails();
                return;
            }
        }
        Intent intent = new Intent(this, GroupDetailsActivity.class);
        intent.putExtra(GroupDetailsActivity.GROUP_ID, this.mChatStateHelper.getUserId().getName());
        startActivity(intent);
    }

    /**
     * The icon is 40dp. At density 2.0 this is 80px, and the corner radius is 80 / 2 = 40, which
     * makes a circle.
     */
    @NonNull
    private Drawable createGroupIcon() {
        GsmContact contact = this.mChatStateHelper.getContact();
        if (contact == null) {
            contact = new GsmContact();
        }
        int iconSize = (int) (getResources().getDisplayMetrics().density * 40.0f);
        new Path();
        Math.min(iconSize, iconSize / 2);
        Bitmap fullPhoto = contact.getFullPhoto();
        if (fullPhoto == null) {
            LogManager.error("TimeLineActivity: Can't load group image.");
            // A contact with no photo gets a 1x1 bitmap, scaled up like a real photo, so the
            // action bar still gets an icon.
            fullPhoto = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        }
        Bitmap scaledPhoto = Bitmap.createScaledBitmap(fullPhoto, iconSize, iconSize, false);
        RoundedBitmapDrawable roundIcon = RoundedBitmapDrawableFactory.create(getResources(), scaledPhoto);
        roundIcon.setCornerRadius(Math.min(scaledPhoto.getWidth(), scaledPhoto.getHeight()) / 2.0f);
        return roundIcon;
    }

    /**
     * Binds the compose-area views and the hint layout. It must run after setContentView, and
     * everything that uses these fields comes after it.
     */
    private void initChatViews() {
        this.mGroupSendWrapper = (ViewGroup) findViewById(R.id.chat_send_group_layout_wrapper);
        this.mSendMethodToggleButton = (CheckBox) findViewById(R.id.send_toggle_button);
        this.mChatTextInput = (EditText) findViewById(R.id.etChatSend);
        if (this.mChatTextInput != null) {
            this.mChatTextInput.setTypeface(KandyApplication.getInstance().getFont(R.string.timeline_activity_message_input_text_font));
        }
        this.mChatSend = (ImageView) findViewById(R.id.btnChatSend);
        this.mSMSRate = (TextView) findViewById(R.id.sms_rate);
        this.mToggleIconsKeyboardButton = (ImageView) findViewById(R.id.emoji);
        this.mVoiceRecording = (ImageView) findViewById(R.id.timeLineRecordVoice);
        this.mHintLayout = (HintLayout) findViewById(R.id.layHintAct);
    }

    /**
     * Checks run in order: send must be enabled; TEXT_OUT with SMS text off shows an error dialog;
     * TEXT_OUT with no number shows a popup; then the contact is checked with BlockContactsHelper.
     * The send goes ahead only when none of these stop it.
     */
    private void initChatSend() {
        this.mChatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!TimeLineActivity.this.shouldEnableChatSendBtn()) {
                    LogManager.warn("TimeLineActivity:this should not be happed, someone change chatSend button setClickable in wrong condition");
                    return;
                }
                if (!FeatureConfig.isEnabled("featureEnable_SMSText") && TimeLineActivity.this.mTextingMethod == TextingMethod.TEXT_OUT) {
                    // The tag lookup stops repeated taps from opening more than one error dialog.
                    if (((BaseAlertDialogFragment) TimeLineActivity.this.getSupportFragmentManager().findFragmentByTag("ErrorDialog")) == null) {
                        BaseAlertDialogFragment errorDialog = BaseAlertDialogFragment.createWithMessage("");
                        errorDialog.setShowCancel(false);
                        errorDialog.setMessage(TimeLineActivity.this.getApplicationContext().getString(R.string.out_sms_error_message));
                        errorDialog.show(TimeLineActivity.this.getSupportFragmentManager(), "ErrorDialog");
                    }
                    return;
                }
                if (!TimeLineActivity.this.isContactHasNumber() && TimeLineActivity.this.mTextingMethod == TextingMethod.TEXT_OUT) {
                    TimeLineActivity.this.showContachHasNoNumberPopup();
                    return;
                }
                GsmContact contact = TimeLineActivity.this.mChatStateHelper.getContact();
                // With no GsmContact and exactly one selected Contact, a contact is resolved from
                // its userId and given its name. With zero or several selected, contact stays
                // null.
                if (contact == null) {
                    ArrayList<Contact> contacts = TimeLineActivity.this.mChatStateHelper.getContacts();
                    if (contacts.size() == 1) {
                        Contact selected = contacts.get(0);
                        contact = ContactFactory.resolveContact(selected.userId, null);
                        contact.setDisplayName(selected.name);
                    }
                }
                if (BlockContactsHelper.isChatAllowed(contact, TimeLineActivity.this)) {
                    LogManager.debug("TimeLineActivity: mChatSend: onClick: showUnblockAlertBeforeSendMessage:  gsmContact: " + contact);
                    return;
                }
                TimeLineActivity.this.createMessageItems(contact);
            }
        });
    }

    /**
     * Posted through the application's runOnUiThread, so it can be called from any thread.
     */
    private void showContachHasNoNumberPopup() {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TimeLineActivity.this.createContachHasNoNumberDialog(TimeLineActivity.this);
            }
        });
    }

    /**
     * Does not show the dialog when the activity is finishing.
     */
    private void createContachHasNoNumberDialog(Activity activity) {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.invalid_phone_number_title);
        dialog.setMessageResId(R.string.invalid_phone_number_description);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog.show(supportFragmentManager, "dialog");
    }

    /**
     * For TEXT_OUT with the selectable-number feature, a contact without a display name uses the
     * default DID. Otherwise the DID is looked up by display name and also set as the contact's
     * profile.
     */
    private void createMessageItems(GsmContact gsmContact) {
        if (this.mTextingMethod == TextingMethod.TEXT_OUT && FeatureConfig.isEnabled("feature_enable_selectable_number_before_sending_sms")) {
            if (gsmContact.getDisplayName() == null) {
                this.smsFrom = CommLookup.getInstance().getDefaultDid();
            } else {
                this.smsFrom = CommLookup.getInstance().findDid(gsmContact.getDisplayName());
                gsmContact.setProfile(this.smsFrom);
            }
        }
        sendMessageItems();
    }

    /**
     * Text and attachments are sent independently. Text is trimmed, so "  hi " is sent as "hi",
     * and whitespace alone sends no text. Text goes through sendMediaList, so a new group
     * registers first.
     */
    private void sendMessageItems() {
        ArrayList<ChatMessageItem> items = new ArrayList<>();
        String text = this.mChatTextInput.getText().toString().trim();
        if (text.length() > 0) {
            items.add(new ChatMessageItem(this.smsFrom, text, "text/plain"));
            this.mRichMessageCallback.sendMediaList(items);
        }
        if (isContainMediaToSend()) {
            this.mRichMessageHelper.sendAttachments();
            onParticipentOrDataToSendChanged();
        }
    }

    /**
     * The send key reuses the send button's click path, including all its checks.
     */
    private void initChatSendEditTextSettings() {
        this.mChatTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The send action takes the same path as tapping send, but
                // only when sending is allowed; returning false leaves the key to the editor.
                if (actionId == EditorInfo.IME_ACTION_SEND && TimeLineActivity.this.shouldEnableChatSendBtn()) {
                    TimeLineActivity.this.mChatSend.performClick();
                    return true;
                }
                return false;
            }
        });
        this.mChatTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(@NonNull CharSequence text, int start, int before, int count) {
                // The typing indicator is sent only in chat mode, and only while the field is not
                // empty.
                if (text.length() > 0 && TimeLineActivity.this.mTextingMethod == TextingMethod.FRING_CHAT) {
                    TimeLineActivity.this.sendIsTyping(true);
                }
                TimeLineActivity.this.onParticipentOrDataToSendChanged();
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // With data to send, send replaces the voice button when that design flag is set.
                // The send/toggle swap is redone only while the toggle is shown and the contact
                // has a number.
                if (TimeLineActivity.this.isContainDataToSend()) {
                    if (FeatureConfig.isEnabled("design_voice_recording_on_chat_send_group_layout")) {
                        TimeLineActivity.this.mChatSend.setVisibility(View.VISIBLE);
                        TimeLineActivity.this.mVoiceRecording.setVisibility(View.GONE);
                    }
                    if (!TimeLineActivity.this.mSendMethodToggleButton.isShown() || !TimeLineActivity.this.isContactHasNumber()) {
                        return;
                    }
                    LogManager.debug("TimeLineActivity.initChatSendGroup().new TextWatcher() {...}:afterTextChanged isEmpty=false && isShown=true toggelSendButtonVisibility()");
                    TimeLineActivity.this.toggleSendButtonVisibility();
                    return;
                }
                if (FeatureConfig.isEnabled("design_voice_recording_on_chat_send_group_layout")) {
                    TimeLineActivity.this.mVoiceRecording.setVisibility(View.VISIBLE);
                    TimeLineActivity.this.mChatSend.setVisibility(View.GONE);
                }
                // With the field empty, the swap is redone only when the toggle is hidden, SMS
                // text is on, all recipients are chat users and the contact has a number.
                if (TimeLineActivity.this.mSendMethodToggleButton.isShown() || !FeatureConfig.isEnabled("featureEnable_SMSText") || !TimeLineActivity.this.isAllBuddysFringers() || !TimeLineActivity.this.isContactHasNumber()) {
                    return;
                }
                LogManager.debug("TimeLineActivity.initChatSendGroup().new TextWatcher() {...}:afterTextChanged isEmpty=true && isShown=false toggelSendButtonVisibility()");
                TimeLineActivity.this.toggleSendButtonVisibility();
            }
        });
    }

    /**
     * A null contact counts as having no number. A contact id of -1 counts as having one, and any
     * other contact needs at least one phone entry.
     */
    private boolean isContactHasNumber() {
        boolean hasNumber;
        GsmContact contact = this.mChatStateHelper.getContact();
        if (contact == null) {
            hasNumber = false;
        } else {
            hasNumber = contact.getContactId() == -1 || (contact.getPhoneEntries() != null && contact.getPhoneEntries().size() != 0);
        }
        return hasNumber;
    }

    /**
     * Each case handles one request code. Several cases read index 0 of grantResults and
     * permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The rationale dialog appears only
        // for a denial where shouldShowRequestPermissionRationale returns false.
        switch (requestCode) {
            case EXTERNAL_STORAGE_FOR_SELECT_PHOTO_REQUEST:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.mRichMessageHelper.pickImage();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    PermissionUtils.showPermissionRationale(this, getString(R.string.permissions_storage_for_take_photo_and_video, getString(R.string.app_name)), null);
                }
                return;
            case EXTERNAL_STORAGE_FOR_SELECT_VIDEO_REQUEST:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.mRichMessageHelper.pickVideo();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    PermissionUtils.showPermissionRationale(this, getString(R.string.permissions_storage_for_take_photo_and_video, getString(R.string.app_name)), null);
                }
                return;
            case TAKE_PICTURE_FROM_CAMERA:
                ActivityIntentHelper.handlePermissionResult(this, permissions, grantResults, this.mRichMessageHelper.getCameraImageUri(), TAKE_PICTURE_FROM_CAMERA);
                return;
            case CAPTURE_VIDEO_FROM_CAMERA:
                if (ActivityIntentHelper.checkPermissionsGranted(this, permissions, grantResults)) {
                    this.mRichMessageHelper.recordVideo();
                    return;
                }
                DialogHelper.postToast(getString(R.string.permissions_operation_failed));
                return;
            // Resumes the live preview whatever the result.
            case 5552:
                this.mRichMessageHelper.resumeLivePreview();
                return;
            // Shows the voice rationale once, for the first denied permission that has no
            // rationale due, and then stops.
            case 5553:
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        PermissionUtils.showPermissionRationale(this, getString(R.string.rich_media_voice_permissions_missing_text, getString(R.string.app_name)), null);
                        return;
                    }
                }
                return;
            case 5554: {
                // Below API 23 permissions are granted at install time.
                boolean granted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    granted = false;
                    // A single grant counts as success, and the loop stops at the first one. Only
                    // permissions[0] is used for the rationale check.
                    for (int index = 0; !granted && index < grantResults.length; index++) {
                        LogManager.warn("TimeLineActivity:onRequestPermissionsResult: request: " + requestCode + ": permissions: " + permissions[index] + " result " + grantResults[index]);
                        granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (granted || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    return;
                }
                LogManager.warn("TimeLineActivity:onRequestPermissionsResult: request: " + requestCode + ": no permissions: " + permissions[0] + " Show rationale");
                PermissionUtils.showPermissionRationale(this, getString(R.string.rich_media_location_permissions_missing_text, getString(R.string.app_name)), null);
                return;
            }
            case SHARE_CONTACT_PERMISSION_REQUEST: {
                // Reads the current permission state rather than grantResults. The picker needs both
                // contacts and storage access. The contacts message wins when both qualify, and
                // nothing is shown when a rationale may still be due for each denied one.
                boolean hasContactsPermission = PermissionUtils.hasPermission("android.permission.READ_CONTACTS");
                boolean hasStoragePermission = PermissionUtils.hasPermission("android.permission.READ_EXTERNAL_STORAGE");
                if (hasContactsPermission && hasStoragePermission) {
                    this.mRichMessageHelper.openContactPicker();
                    return;
                }
                String appName = getString(R.string.app_name);
                String rationale = null;
                if (!hasContactsPermission && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_CONTACTS")) {
                    rationale = getString(R.string.permissions_contacts, appName);
                } else if (!hasStoragePermission && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    rationale = getString(R.string.permissions_storage_for_profile, appName);
                }
                if (!TextUtils.isEmpty(rationale)) {
                    PermissionUtils.showPermissionRationale(this, rationale, new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public final void onPositive() {
                        }

                        @Override
                        public final void onNegative() {
                        }

                        @Override
                        public final void onNeutral() {
                        }
                    });
                }
                return;
            }
            case SHARE_MEDIA_REQUEST:
                // On grant the stored intent is replayed on a new thread and cleared, so it runs
                // only once. A denial leaves it stored.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && this.pendingShareIntent != null) {
                    handleIntentAction(this.pendingShareIntent);
                    this.pendingShareIntent = null;
                }
                return;
            case STICKERS_MEDIA_REQUEST:
                // Checks the current permission state rather than grantResults. When no rationale
                // is due, the storage message is shown.
                if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    ChatStickersHelper.openMarket(this);
                    return;
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String permissionMessage = getString(R.string.permissions_storage_for_profile, getString(R.string.app_name));
                    if (!TextUtils.isEmpty(permissionMessage)) {
                        PermissionUtils.showPermissionRationale(this, permissionMessage, new BaseAlertDialogFragment.DialogActionListener() {
                            @Override
                            public final void onPositive() {
                            }

                            @Override
                            public final void onNegative() {
                            }

                            @Override
                            public final void onNeutral() {
                            }
                        });
                    }
                }
                return;
            case 5557:
            case SHARE_FILE_REQUEST: {
                // Any result other than denied counts as granted. Only SHARE_FILE_REQUEST opens the file picker;
                // both codes reload the timeline, which assumes a GroupChatStateHelper screen.
                final boolean opensFilePicker = requestCode == SHARE_FILE_REQUEST;
                if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (opensFilePicker) {
                                TimeLineActivity.this.mRichMessageHelper.openFilePicker();
                            }
                            Fragment currentFragment = ((GroupChatStateHelper) TimeLineActivity.this.mChatStateHelper).getCurrentFragment();
                            if (currentFragment instanceof TimeLineFragment) {
                                ExpandableListAdapter adapter = ((TimeLineFragment) currentFragment).getListAdapter();
                                if (adapter instanceof TimelineAdapter) {
                                    ((TimelineAdapter) adapter).reloadFromStart(false, false);
                                }
                            }
                        }
                    });
                    return;
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    PermissionUtils.showPermissionRationale(this, getString(opensFilePicker ? R.string.permissions_storage_for_files : R.string.permissions_storage_for_take_photo_and_video, getString(R.string.app_name)), new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public final void onPositive() {
                            TimeLineActivity.this.mRichMessageHelper.resetGalleryLoaded();
                        }

                        @Override
                        public final void onNegative() {
                        }

                        @Override
                        public final void onNeutral() {
                        }
                    });
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Resumes helpers and panels before the action bar and compose area are rebuilt, and calls
     * super.onResume last. A pending group-creation message is shown once and then cleared.
     */
    @Override
    protected void onResume() {
        // The window resizes when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updateBackground();
        this.mRichMessageHelper.resume(getIntent());
        this.mChatStateHelper.resume();
        this.mPanelManager.relayoutPanels(this.mChatStateHelper);
        if (!TextUtils.isEmpty(this.mGroupCreationMessage)) {
            DialogHelper.showMessageDialog(this, getString(R.string.text_timeline_group_some_participants_add_failed_title), this.mGroupCreationMessage);
            this.mGroupCreationMessage = null;
        }
        setActionBar();
        // Focuses the field only when it already holds text, such as text restored or shared into
        // it.
        if (!TextUtils.isEmpty(this.mChatTextInput.getText())) {
            this.mChatTextInput.requestFocus();
        }
        updateComposeTextVisibility();
        super.onResume();
    }

    /**
     * Hides the compose area for chats with a text user or an EMpvCall service id. A single chat
     * stops there. A group screen starts a background membership check that shows or hides the
     * area.
     */
    private void updateComposeTextVisibility() {
        if (isContainServiceParticipents() || (this.mChatStateHelper.getUserId() != null && TServiceId.EMpvCall.equals(this.mChatStateHelper.getUserId().getServiceId()))) {
            LogManager.debug("TimeLineActivity:updateComposeTextVisibility: isContainServiceParticipents");
            this.mGroupSendWrapper.setVisibility(View.GONE);
            return;
        }
        LogManager.debug("TimeLineActivity:updateComposeTextVisibility: mChatStateHelper=" + this.mChatStateHelper);
        if (!this.mChatStateHelper.isGroup()) {
            LogManager.debug("TimeLineActivity:updateComposeTextVisibility: ");
            return;
        }
        if (this.mChatStateHelper instanceof GroupChatStateHelper) {
            // Checks whether the signed-in user, as an EOFServiceId id, is a participant of this
            // group.
            this.mTaskPool.execute(new MembershipChecker(this.mChatStateHelper.getUserId(), new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mChatStateHelper.pause();
        this.mRichMessageHelper.onPause();
        this.mPanelManager.resetPanels();
        // Stops the typing indicator when the screen leaves the foreground.
        sendIsTyping(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Home is consumed only when loadHomeActivityIfNeeded returns true; every other item goes
        // to the superclass.
        if (menuItem.getItemId() != android.R.id.home || !loadHomeActivityIfNeeded()) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the rich media panel, then any other panel, and only when none was
        // open does it close the chat and finish.
        if (this.mRichMessageHelper.isPanelOpen()) {
            this.mRichMessageHelper.hidePanel();
            return;
        }
        if (!this.mPanelManager.hideAllPanels()) {
            UserId chatUserId = getChatUserId();
            if (chatUserId != null) {
                WindowStack.getInstance().close(WindowStack.WindowType.Chat, chatUserId);
                CommHandler.getInstance().setUserId(null);
            }
            finish();
        }
    }

    /**
     * Null checks are needed because onCreate can return before the helpers or views exist.
     */
    @Override
    protected void onDestroy() {
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.mDialog.dismiss();
        }
        if (this.mRichMessageHelper != null) {
            this.mRichMessageHelper.onDestroy();
        }
        ContactManager commConnection = KandyApplication.getInstance().getCommConnection();
        if (commConnection != null) {
            commConnection.removeListener(this.mBuddyListListener);
        }
        if (this.mRoot != null && this.mOnGlobalLayoutListener != null) {
            this.mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this.mOnGlobalLayoutListener);
        }
        unsubscribeOnGroupDetailsListener();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mRichMessageHelper != null) {
            this.mRichMessageHelper.onLowMemory();
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem menuItem) {
        // The rich media helper gets the item first, then the ChatScreen, then the superclass.
        if (this.mRichMessageHelper.onContextItemSelected(menuItem)) {
            return true;
        }
        if (this.mChatStateHelper.handleContextItem(menuItem)) {
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void updateBackground() {
        Drawable drawable = TimelineWallpaperManager.getInstance().getDrawable();
        ImageView imageView = (ImageView) findViewById(R.id.timeline_wallpaper_background);
        if (drawable != null) {
            UiHelper.setViewBackground(imageView, drawable);
        } else {
            // With no wallpaper set, a blocked contact uses timeline_wallpaper_group and every
            // other case uses the default image.
            imageView.setBackgroundResource((this.mChatStateHelper == null || this.mChatStateHelper.getContact() == null || !this.mChatStateHelper.getContact().isBlocked()) ? R.drawable.timeline_wallpapre_default : R.drawable.timeline_wallpaper_group);
        }
    }

    /**
     * Only SEND_MULTIPLE with a type and a stream list can fail. With a limit of 10, 12 streams
     * fail and 10 pass.
     */
    private boolean validSharedFilesCount(@Nullable Intent intent) {
        ArrayList<Uri> streams;
        return intent == null || !"android.intent.action.SEND_MULTIPLE".equals(intent.getAction()) || intent.getType() == null || (streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM")) == null || streams.size() <= FeatureConfig.getInt("feature_mediaSharing_maximum_number_of_share_items");
    }

    /**
     * Runs from onCreate when a bundle exists and again from onRestoreInstanceState, so both
     * helpers receive the bundle each time.
     */
    private void restoreFromState(@NonNull Bundle bundle) {
        this.mRichMessageHelper.restoreState(bundle);
        this.mChatStateHelper.restoreState(bundle);
        this.mTextingMethod = (TextingMethod) bundle.getSerializable(TEXTING_METHOD);
    }

    private void parseInputExtras(Bundle bundle) {
        this.mChatStateHelper.setInputExtras(bundle);
    }

    private boolean isAllBuddysFringers() {
        return this.mChatStateHelper.isAllFringers();
    }

    private boolean isContainParticipents() {
        return this.mChatStateHelper.hasRecipients();
    }

    private boolean isContainServiceParticipents() {
        for (Contact contact : this.mChatStateHelper.getContacts()) {
            if (contact.userId.isTextUser()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True with recipients and data to send. Any new-group or group screen returns true even with
     * nothing to send.
     */
    private boolean shouldEnableChatSendBtn() {
        return (isContainParticipents() && isContainDataToSend()) || (this.mChatStateHelper instanceof NewGroupChatStateHelper) || this.mChatStateHelper.isGroup();
    }

    private boolean isContainDataToSend() {
        return isContainMediaToSend() || isContainTextToSend();
    }

    private boolean isContainTextToSend() {
        return !TextUtils.isEmpty(this.mChatTextInput.getText().toString().trim());
    }

    private boolean isContainMediaToSend() {
        return this.mRichMessageHelper.hasAttachments();
    }

    /**
     * With native-only chats on mobile data, messages go straight to the ChatScreen. Otherwise, if
     * no no-network dialog appears, the items and service id are stored on the session, the send
     * may be stopped by the SMS warning or a later network check, and then the field is cleared
     * and the items sent.
     */
    public void sendText(@NonNull ArrayList<ChatMessageItem> items, TServiceId tServiceId) {
        boolean nativeChatsOnly = FeatureConfig.isEnabled("cellularData_useNativeChatsOnly");
        boolean sendAllowed = true;
        if (nativeChatsOnly && AndroidDeviceConnectivityMonitor.isMobileConnected()) {
            this.mChatStateHelper.sendMessages(items, tServiceId);
            return;
        }
        if (!showNoNetworkDialogIfNeeded()) {
            this.mMiniServerConnectionMonitor = this.mChatStateHelper.getServiceSession();
            this.mMiniServerConnectionMonitor.setChatItems(items);
            this.mMiniServerConnectionMonitor.setServiceId(tServiceId);
            // The SMS-on-no-network warning is asked unless wifi-only is enabled and a connection
            // exists. For example, wifi-only with a connection goes to the network re-check
            // instead.
            if (FeatureConfig.isEnabled("featureEnable_sendRegularSMSOnNoNetwork") && !(FringConnectionManager.isWifiOnlyEnabled() && KandyApplication.getInstance().getConnectionManager().hasNetworkConnection())) {
                sendAllowed = SmsSendHelper.showTextOverSmsWarning(this, items, true);
            } else if (showNoNetworkDialogIfNeeded()) {
                LogManager.debug("ChatBaseActivity:isSendMessageAllowed not sending IM no network");
                sendAllowed = false;
            }
            if (!sendAllowed) {
                LogManager.debug("TimeLineActivity:sendText not allwoed 1");
                return;
            }
            // The input is cleared before sending. This applies to any send that gets this far,
            // including a new group's send after registration.
            this.mChatTextInput.setText(null);
            this.mChatStateHelper.sendMessages(items, tServiceId);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the texting method under TEXTING_METHOD beside each helper's own state, for
        // restoreFromState to read back.
        bundle.putSerializable(TEXTING_METHOD, this.mTextingMethod);
        this.mRichMessageHelper.saveState(bundle);
        this.mChatStateHelper.saveState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        restoreFromState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent intent) {
        LogManager.debug("TimeLineActivity:onActivityResult requestCode=" + requestCode + " , resultCode=" + resultCode);
        // A cancelled contact selector on
        // a new group chat that still has no participants leaves the screen as back would.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == NEW_CHAT_REQUEST_CODE && this != null) {
            Intent currentIntent = getIntent();
            if (currentIntent != null && currentIntent.getExtras() != null
                    && currentIntent.getExtras().getBoolean("new_group_chat_open_contacts_selector", false)
                    && !this.mChatStateHelper.hasRecipients()) {
                onBackPressed();
            }
        }
        UserId userId = ContactContext.getUserId();
        UserId chatUserId = getChatUserId();
        // The global ContactContext is reloaded when it is empty or names a different user than
        // this chat. For example, a user named "a" in ContactContext while chatting with "b"
        // reloads "b".
        if (userId == null || (chatUserId != null && !chatUserId.getName().equals(userId.getName()))) {
            LogManager.debug("TimeLineActivity:onActivityResult: restore ContactContext");
            ContactContext.loadContact(chatUserId, null);
        }
        // The rich media helper gets the result first, then the ChatScreen, then the superclass.
        if (this.mRichMessageHelper.onActivityResult(requestCode, resultCode, intent)) {
            LogManager.info("TimeLineActivity:onActivityResult, handled by mRichMessageHelper");
            return;
        }
        if (this.mChatStateHelper.handleActivityResult(requestCode, resultCode, intent)) {
            LogManager.info("TimeLineActivity:onActivityResult, handled by mRichMessageHelper");
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The chat screen may consume the call key; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            ChatScreen chatScreen = this.mChatStateHelper;
            CallType callType = CallType.AUDIO;
            if (chatScreen.handleVolumeKey()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.CHAT;
    }

    /**
     * Delegates to the ChatScreen; the value changes when onNewIntent replaces it.
     */
    @Override
    public UserId getChatUserId() {
        return this.mChatStateHelper.getUserId();
    }

    @Override
    @NonNull
    public String getDidIn() {
        return this.mChatStateHelper.getDidIn();
    }

    @Override
    public void handleFirstDrawerMovement() {
        this.mPanelManager.hideAllPanels();
    }

    protected void sendIsTyping(boolean isTyping) {
        this.mChatStateHelper.setTyping(isTyping);
    }

    /**
     * Starts at NO_PARTICIPENT, or NO_INPUT_VOICE_ENABLED with no data and the voice design flag
     * on. That early value survives only with no recipients, or with recipients that are not all
     * chat users while SMS text is off.
     */
    private void updateSendLayoutState() {
        SendLayoutState sendLayoutState = SendLayoutState.NO_PARTICIPENT;
        if (!isContainDataToSend() && FeatureConfig.isEnabled("design_voice_recording_on_chat_send_group_layout")) {
            sendLayoutState = SendLayoutState.NO_INPUT_VOICE_ENABLED;
        }
        if (isContainParticipents()) {
            if (isAllBuddysFringers()) {
                if (!FeatureConfig.isEnabled("featureEnable_SMSText")) {
                    sendLayoutState = SendLayoutState.CHAT_PARTICIPENT;
                } else if (!isContactHasNumber()) {
                    sendLayoutState = SendLayoutState.CHAT_PARTICIPENT;
                } else if (this.mSendMethodToggleButton.isChecked()) {
                    sendLayoutState = SendLayoutState.CHAT_SMS_PARTICIPENT;
                    if (FeatureConfig.isEnabled("featureEnable_icon_selector")) {
                        this.mChatSend.setImageResource(R.drawable.rich_message_send_sms_icon_selector);
                    }
                } else {
                    sendLayoutState = SendLayoutState.CHAT_CHAT_PARTICIPENT;
                    this.mChatSend.setImageResource(R.drawable.rich_message_send_icon_selector);
                }
            } else if (FeatureConfig.isEnabled("featureEnable_SMSText")) {
                sendLayoutState = SendLayoutState.SMS_PARTICIPENT;
                if (FeatureConfig.isEnabled("featureEnable_icon_selector")) {
                    this.mChatSend.setImageResource(R.drawable.rich_message_send_sms_icon_selector);
                }
            }
        }
        changeSendLayoutState(sendLayoutState);
    }

    /**
     * Each state sets attachment enablement, the send or toggle, the SMS rate, the hint and the
     * compose wrapper. NO_PARTICIPENT hides the wrapper and disables send, while
     * NO_INPUT_VOICE_ENABLED changes only the panel and the send/voice buttons.
     */
    private void changeSendLayoutState(@NonNull SendLayoutState sendLayoutState) {
        LogManager.debug("TimeLineActivity:changeSendLayoutState " + sendLayoutState);
        switch (sendLayoutState) {
            case NO_PARTICIPENT:
                this.mRichMessageHelper.setSendEnabled(false);
                this.mRichMessageHelper.setPanelHidden(false);
                updateChatSendVisibility(true);
                this.mChatSend.setEnabled(false);
                updateSMSRateVisibility(false);
                this.mChatTextInput.setHint("");
                findViewById(R.id.groupSendWrapper).setVisibility(View.GONE);
                return;
            case SMS_PARTICIPENT:
                this.mRichMessageHelper.setSendEnabled(false);
                this.mRichMessageHelper.setPanelHidden(false);
                updateChatSendVisibility(true);
                updateSMSRateVisibility(true);
                this.mChatTextInput.setHint(R.string.method_text_out);
                this.mVoiceRecording.setVisibility(View.GONE);
                findViewById(R.id.groupSendWrapper).setVisibility(View.VISIBLE);
                return;
            case CHAT_PARTICIPENT:
                this.mRichMessageHelper.setSendEnabled(shouldEnableAttachBtn());
                this.mRichMessageHelper.setPanelHidden(shouldEnableAttachBtn());
                updateChatSendVisibility(true);
                updateSMSRateVisibility(false);
                this.mChatTextInput.setHint(R.string.method_text_chat);
                findViewById(R.id.groupSendWrapper).setVisibility(View.VISIBLE);
                return;
            case CHAT_CHAT_PARTICIPENT:
                this.mRichMessageHelper.setSendEnabled(shouldEnableAttachBtn());
                updateChatSendVisibility(shouldEnableChatSendBtn());
                this.mRichMessageHelper.setPanelHidden(shouldEnableAttachBtn());
                updateSMSRateVisibility(false);
                this.mChatTextInput.setHint(R.string.method_text_chat);
                findViewById(R.id.groupSendWrapper).setVisibility(View.VISIBLE);
                return;
            case CHAT_SMS_PARTICIPENT:
                this.mRichMessageHelper.setSendEnabled(false);
                updateChatSendVisibility(shouldEnableChatSendBtn());
                this.mRichMessageHelper.setPanelHidden(false);
                updateSMSRateVisibility(true);
                this.mChatTextInput.setHint(R.string.method_text_out);
                this.mVoiceRecording.setVisibility(View.GONE);
                findViewById(R.id.groupSendWrapper).setVisibility(View.VISIBLE);
                return;
            case NO_INPUT_VOICE_ENABLED:
                this.mRichMessageHelper.setPanelHidden(shouldEnableAttachBtn());
                this.mRichMessageHelper.setSendEnabled(shouldEnableAttachBtn());
                this.mChatSend.setVisibility(View.GONE);
                this.mVoiceRecording.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Recipients with data enable send. With no data, either the voice button replaces send or the
     * layout state is recomputed and send disabled. Data without recipients shows a disabled send.
     */
    private void onParticipentOrDataToSendChanged() {
        if (isContainParticipents() && isContainDataToSend()) {
            updateChatSendVisibility(true);
            this.mChatSend.setEnabled(true);
        } else if (!isContainDataToSend()) {
            if (FeatureConfig.isEnabled("design_voice_recording_on_chat_send_group_layout")) {
                this.mVoiceRecording.setVisibility(View.VISIBLE);
                this.mChatSend.setVisibility(View.GONE);
            } else {
                updateSendLayoutState();
                this.mChatSend.setEnabled(false);
            }
        } else {
            updateChatSendVisibility(true);
            this.mChatSend.setEnabled(false);
        }
    }

    /**
     * setChecked fires the checked-change listener only when the state actually changes. That
     * listener recomputes mTextingMethod and the layout before updateSendLayoutState runs here.
     * UNKNOWN leaves the toggle as it is.
     */
    private void updateToggleButton() {
        LogManager.debug("TimeLineActivity:updateToggleButton mTextingMethod = " + this.mTextingMethod);
        switch (this.mTextingMethod) {
            case UNKNOWN:
                LogManager.debug("mTextingMethod is UNKNOWN it should be FRING_CHAT or TEXT_OUT");
                break;
            case FRING_CHAT:
                this.mSendMethodToggleButton.setChecked(false);
                break;
            case TEXT_OUT:
                this.mSendMethodToggleButton.setChecked(true);
                break;
            default:
                break;
        }
        updateSendLayoutState();
    }

    /**
     * The click handler sets the toggle to the state of the clicked view when
     * BlockContactsHelper.isChatAllowed returns true. The checked-change handler derives
     * mTextingMethod and then refreshes the layout and panels.
     */
    private void initSendMethodToggleButtonSettings() {
        this.mSendMethodToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GsmContact contact = TimeLineActivity.this.mChatStateHelper.getContact();
                if (BlockContactsHelper.isChatAllowed(contact, TimeLineActivity.this)) {
                    TimeLineActivity.this.mSendMethodToggleButton.setChecked(((CheckBox) view).isChecked());
                    LogManager.debug("TimeLineActivity:setOnClickListener: showUnblockAlertBeforeSendMessage:  contact: " + contact);
                }
            }
        });
        this.mSendMethodToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GsmContact contact = TimeLineActivity.this.mChatStateHelper.getContact();
                // Checked means TEXT_OUT and stops the typing indicator. Unchecked still gives
                // TEXT_OUT when the contact has a display name, and FRING_CHAT only without one.
                if (isChecked) {
                    TimeLineActivity.this.mTextingMethod = TextingMethod.TEXT_OUT;
                    TimeLineActivity.this.sendIsTyping(false);
                } else if (contact.getDisplayName() != null) {
                    TimeLineActivity.this.mTextingMethod = TextingMethod.TEXT_OUT;
                } else {
                    TimeLineActivity.this.mTextingMethod = TextingMethod.FRING_CHAT;
                }
                TimeLineActivity.this.updateSendLayoutState();
                TimeLineActivity.this.mPanelManager.notifyPanelsChanged(TimeLineActivity.this.mChatStateHelper);
            }
        });
    }

    /**
     * Runs in order: attachment enablement, toggle state, panels, send visibility, and then either
     * the layout state or the voice button. With no data and the voice design flag on, the voice
     * button replaces send.
     */
    private void updateToggleAndSendButtons() {
        this.mRichMessageHelper.setSendEnabled(shouldEnableAttachBtn());
        updateToggleButton();
        this.mPanelManager.notifyPanelsChanged(this.mChatStateHelper);
        if (!FeatureConfig.isEnabled("featureEnable_SMSText") || !isAllBuddysFringers()) {
            updateChatSendVisibility(true);
        }
        if (isContainDataToSend()) {
            updateChatSendVisibility(true);
            onParticipentOrDataToSendChanged();
        }
        if (isContainDataToSend() || !FeatureConfig.isEnabled("design_voice_recording_on_chat_send_group_layout")) {
            updateSendLayoutState();
            return;
        }
        this.mVoiceRecording.setVisibility(View.VISIBLE);
        this.mChatSend.setVisibility(View.GONE);
    }

    private void setSMSRateText(@Nullable String rateText) {
        this.mSMSRate.setText(rateText);
        updateSMSRateVisibility(rateText != null);
    }

    /**
     * Does nothing while finishing or while the rate text is empty. The label is shown only for
     * TEXT_OUT, and when hidden it stays INVISIBLE so its space is kept.
     */
    private void updateSMSRateVisibility(boolean show) {
        if (isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(this.mSMSRate.getText())) {
            return;
        }
        if (show && TextingMethod.TEXT_OUT.equals(this.mTextingMethod)) {
            this.mSMSRate.setVisibility(View.VISIBLE);
        } else {
            this.mSMSRate.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleSendButtonVisibility() {
        // When the toggle is shown, this shows send, and updateChatSendVisibility then hides the
        // toggle. Otherwise send appears only if sending is allowed.
        if (this.mSendMethodToggleButton.isShown() || shouldEnableChatSendBtn()) {
            updateChatSendVisibility(true);
        } else {
            updateChatSendVisibility(false);
        }
    }

    /**
     * The send button and the toggle are never visible together. With showSend false, the toggle appears
     * only when RichMessageHelper.isSmsTextEnabled(), so both can end up hidden.
     */
    private void updateChatSendVisibility(boolean showSend) {
        int toggleVisibility = View.VISIBLE;
        if (showSend) {
            this.mSendMethodToggleButton.setVisibility(View.GONE);
            this.mChatSend.setVisibility(View.VISIBLE);
            return;
        }
        CheckBox checkBox = this.mSendMethodToggleButton;
        if (!RichMessageHelper.isSmsTextEnabled()) {
            toggleVisibility = View.GONE;
        }
        checkBox.setVisibility(toggleVisibility);
        this.mChatSend.setVisibility(View.GONE);
    }

    /**
     * Attachments need all recipients to be chat users, sharing enabled and the chat texting
     * method.
     */
    private boolean shouldEnableAttachBtn() {
        return isAllBuddysFringers() && FeatureConfig.isSharingEnabled() && TextingMethod.FRING_CHAT.equals(this.mTextingMethod);
    }

    @Override
    protected boolean handleBackToCall() {
        // The back-to-call behaviour depends on whether the ChatScreen is in preview.
        return this.mChatStateHelper.isPreview();
    }

    @Override
    public boolean isBottomPanelShown() {
        return this.mPanelManager.isPanelOrKeyboardShown();
    }

    @Override
    public void closeBottomPanel() {
        this.mPanelManager.hideAllPanels();
    }

    @Override
    public void onKeyboardHeightChanged(int height) {
        // Keeps the rich media panel the same height as the keyboard.
        this.mRichMessageHelper.setPanelHeight(height);
    }

    @Override
    public void openRichMediaPanel() {
        // Other panels are closed first, then the rich media panel is toggled.
        this.mPanelManager.closePanels();
        if (this.mRichMessageHelper.isPanelOpen()) {
            this.mRichMessageHelper.hidePanel();
        } else {
            this.mRichMessageHelper.showPanel();
        }
    }

    @Override
    public boolean isRichMessageOpen() {
        return this.mRichMessageHelper.isPanelOpen();
    }

    @Override
    public void closeRichMessagePanel(Runnable runnable) {
        // The runnable is handed on only when the panel is open. Otherwise updateVoiceLayout runs
        // and the runnable is not used here.
        if (this.mRichMessageHelper.isPanelOpen()) {
            this.mRichMessageHelper.animatePanelDown(false, runnable);
        } else {
            this.mRichMessageHelper.updateVoiceLayout();
        }
    }

    @Override
    public void onGroupDestroyed(com.ixroto.kandy.api.services.f.GroupDestroyed groupChatEvent) {
        // Only logged; the screen does not change.
        LogManager.debug("TimeLineActivity:onGroupDestroyed UPDATE NOTIFICATION Event = " + groupChatEvent);
    }

    @Override
    public void onGroupUpdated(@NonNull com.ixroto.kandy.api.services.f.GroupUpdated groupUpdatedEvent) {
        LogManager.debug("TimeLineActivity:onGroupUpdated UPDATE NOTIFICATION Event = " + groupUpdatedEvent);
        // skipEvent filters out events that are not for this group screen before any work is done.
        if (skipEvent(groupUpdatedEvent)) {
            return;
        }
        // The group name becomes the title when non-empty. A non-null uri rebuilds the
        // action bar.
        com.ixroto.kandy.api.services.f.GroupChange group = groupUpdatedEvent.i();
        final String groupName = group.a();
        final Uri uri = group.c();
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (groupName != null && !groupName.isEmpty()) {
                    TimeLineActivity.this.getSupportActionBar().setTitle(groupName);
                }
                if (uri != null) {
                    TimeLineActivity.this.setActionBar();
                }
            }
        });
    }

    @Override
    public void onParticipantJoined(@NonNull com.ixroto.kandy.api.services.group.ParticipantsJoined groupParticipantsJoined) {
        LogManager.debug("TimeLineActivity:onParticipantJoined UPDATE NOTIFICATION Event = " + groupParticipantsJoined);
        if (skipEvent(groupParticipantsJoined)) {
            return;
        }
        // Membership is checked again in the background, and the action bar is rebuilt on the UI
        // thread.
        this.mTaskPool.execute(new MembershipChecker(this.mChatStateHelper.getUserId(), new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId)));
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TimeLineActivity.this.setActionBar();
            }
        });
    }

    @Override
    public void onParticipantKicked(@NonNull com.ixroto.kandy.api.services.f.ParticipantsKicked groupParticipantKicked) {
        LogManager.debug("TimeLineActivity:onParticipantKicked UPDATE NOTIFICATION Event = " + groupParticipantKicked);
        if (skipEvent(groupParticipantKicked)) {
            return;
        }
        // Same handling as a join: a membership check plus an action bar rebuild.
        this.mTaskPool.execute(new MembershipChecker(this.mChatStateHelper.getUserId(), new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId)));
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TimeLineActivity.this.setActionBar();
            }
        });
    }

    /**
     * Paired with unsubscribeOnGroupDetailsListener in onDestroy.
     */
    private void subscribeOnGroupDetailsListener() {
        GroupManager.getInstance().addGroupListener(this);
    }

    private void unsubscribeOnGroupDetailsListener() {
        GroupManager.getInstance().removeGroupListener(this);
    }

    @Override
    public void onParticipantLeft(@NonNull com.ixroto.kandy.api.services.f.ParticipantsLeft groupParticipantLeft) {
        LogManager.debug("TimeLineActivity:onParticipantLeft UPDATE NOTIFICATION Event = " + groupParticipantLeft);
        if (skipEvent(groupParticipantLeft)) {
            return;
        }
        // A leave rebuilds the action bar only. No membership check is run.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TimeLineActivity.this.setActionBar();
            }
        });
    }

    @Override
    public void onGroupNameChanged(String groupName, @Nullable UserId userId) {
        LogManager.debug("TimeLineActivity:onGroupNameChanged UPDATE NOTIFICATION Name = " + groupName);
        // Continues only on a group screen, and only for a non-null id equal to this chat's
        // user id.
        if (userId == null || !this.mChatStateHelper.isGroup() || !userId.equals(this.mChatStateHelper.getUserId())) {
            return;
        }
        // The stored group name is updated, and the top menu is redrawn on the UI thread unless
        // the activity is finishing.
        if (this.mChatStateHelper instanceof GroupChatStateHelper) {
            ((GroupChatStateHelper) this.mChatStateHelper).setGroupName(groupName);
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        TimeLineActivity.this.setTopMenu();
                    }
                });
            }
        }
    }

    @Override
    public void onGroupImageChanged(@Nullable UserId userId) {
        LogManager.debug("TimeLineActivity:onGroupImageChanged UPDATE NOTIFICATION");
        // Same filter as onGroupNameChanged. The stored group name is cleared, and setActionBar
        // rebuilds the icon through createGroupIcon.
        if (userId == null || !this.mChatStateHelper.isGroup() || !userId.equals(this.mChatStateHelper.getUserId())) {
            return;
        }
        if (this.mChatStateHelper instanceof GroupChatStateHelper) {
            ((GroupChatStateHelper) this.mChatStateHelper).setGroupName(null);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TimeLineActivity.this.setActionBar();
                }
            });
        }
    }

    @Override
    public void onGroupsListChanged() {
        // Only logged.
        LogManager.debug("TimeLineActivity:onGroupsListChanged UPDATE NOTIFICATION");
    }

    /**
     * Returns true for a screen that is not a group, for an event whose e() is true, and for an
     * event whose h() names another group. Only false lets the handler continue.
     */
    private boolean skipEvent(@NonNull com.ixroto.kandy.api.services.f.GroupEventInfo groupParticipantEvent) {
        if (!this.mChatStateHelper.isGroup()) {
            LogManager.debug("TimeLineActivity:skipEvent: not a group, " + this.mChatStateHelper.getUserId());
            return true;
        } else if (groupParticipantEvent.e()) {
            LogManager.debug("TimeLineActivity:skipEvent: isHistory, " + groupParticipantEvent);
            return true;
        } else if (!isCurrentGroup(this.mChatStateHelper.getUserId(), groupParticipantEvent.h())) {
            LogManager.debug("TimeLineActivity:isCurrentGroup: another group message, groupId=" + this.mChatStateHelper.getUserId() + ", message groupId=" + groupParticipantEvent.h());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares names only, so ids that differ only in service id count as the same group.
     * TextUtils.equals treats two nulls as equal.
     */
    private boolean isCurrentGroup(@NonNull UserId userId, @NonNull com.ixroto.kandy.api.services.calls.UserAddress userUri) {
        UserId eventUserId = UserIdConverter.fromKandyRecord(userUri);
        return TextUtils.equals(userId.getName(), eventUserId.getName());
    }

    /**
     * A member gets the compose wrapper and the left-group notice is hidden. A non-member gets the
     * opposite.
     */
    private void onGroupMembershipChecked(boolean isMember) {
        if (isMember) {
            findViewById(R.id.groupSendWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.groupLeftParticipant).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.groupSendWrapper).setVisibility(View.GONE);
        findViewById(R.id.groupLeftParticipant).setVisibility(View.VISIBLE);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Casts the ChatScreen to GroupChatStateHelper and refreshes the adapter only when the
        // current fragment is a TimeLineFragment.
        Fragment currentFragment = ((GroupChatStateHelper) this.mChatStateHelper).getCurrentFragment();
        if (currentFragment != null && (currentFragment instanceof TimeLineFragment)) {
            ((TimeLineFragment) currentFragment).notifyAdapter();
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }
}
