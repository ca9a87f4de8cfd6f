/*
 * Collects the options for a multi-party video call from a settings list, then starts the call.
 * The intent sets the default for video and decides whether to join an existing conference or
 * create a new room. Check boxes toggle the call flags, and a nickname field keeps the continue
 * button disabled until its trimmed text reaches MIN_NICK_NAME_LENGTH characters. On continue, the
 * flags and nickname go into a CallOptions and the nickname is stored in the start preferences.
 * The conference manager then either joins the room or creates one while a non-cancelable progress
 * dialog waits for the result.
 */
package com.tortanor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.conference.CallOptions;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SettingsEntry;
import com.talsatix.ui.settings.ParamViewType;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;

import java.util.ArrayList;

/**
 * Display screen to user from where he can configure conference session parameters.
 */
public class MultiPartiVideoCallSettingsActivity extends BaseSettingsActivity {

    /**
     * Intent extra key for the boolean that sets the initial video flag; when the extra is absent,
     * video defaults to on.
     */
    @NonNull
    public static String IS_VIDEO_ENABLED = "video_enabled";

    /**
     * Intent extra key: true joins an existing conference room, while absent or false creates a
     * new room and invites.
     */
    @NonNull
    public static String EXISTING_CONFERENCE = "existing_conference";

    private static final int VIDEO_SETTINGS = 0x12d;
    private static final int SPEACKER_SETTINGS = 0x12e;
    private static final int MUTE_SETTINGS = 0x12f;
    private static final int ALLOW_UNMUTE_SETTINGS = 0x130;

    /**
     * Call flags toggled by the check boxes; the speaker, muted and unmute flags start true, and
     * the video flag gets its value from the intent in onCreate.
     */
    private boolean mEnableCallWithVideo;
    private boolean mEnableCallSpeacker = true;
    private boolean mEnableCallMuted = true;
    private boolean mEnableCallCouldBeUnmuted = true;

    @Nullable
    private Button mContinueButton;

    private EditText mNickNameInputView;
    /**
     * Last trimmed text of the nickname field, set by its text watcher; it stays null until the
     * field's text first changes.
     */
    private String mNickName;

    private SettingsEntry mNickNameSettingsItem;
    public static int MIN_NICK_NAME_LENGTH = 3;
    protected TransparentProgressDialog mTransparentProgressDialog;

    private boolean mCallExistingConference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate, so the flags already hold their intent values
        // while the base class sets itself up.
        final Intent intent = getIntent();
        mEnableCallWithVideo = intent.getBooleanExtra(IS_VIDEO_ENABLED, true);
        mCallExistingConference = intent.getBooleanExtra(EXISTING_CONFERENCE, false);

        super.onCreate(savedInstanceState);

        initContinueButton();

        setTitle(R.string.mpv_settings_title);
    }

    private void initContinueButton() {
        mContinueButton = (Button) findViewById(R.id.settingsContinueButton);
        mContinueButton.setVisibility(View.VISIBLE);
        // Starts disabled; only the nickname text watcher enables it, once the trimmed text is
        // long enough.
        mContinueButton.setEnabled(false);
        mContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Check if we have connection with the call service
                if (showNoConnectionToCallServiceDialogIfNeeded()) {
                    LogManager.logger.e("MultiPartiVideoCallSettingsActivity:onClick:  no network");
                    return;
                }

                LogManager.logger.debug("MultiPartiVideoCallSettingsActivity:"
                        + "ContinueButton:onClick:  ");

                // Built from the flag values and nickname as they are at the moment of the click.
                final CallOptions callOptions = new CallOptions();
                callOptions.setAckEnabled(mEnableCallCouldBeUnmuted);
                callOptions.setAudioEnabled(mEnableCallSpeacker);
                callOptions.setVideoEnabled(mEnableCallMuted);
                callOptions.setEnabled(mEnableCallWithVideo);
                callOptions.setName(mNickName);

                // Saved before either call path, so the next visit prefills the field even if room
                // creation later fails.
                saveNicknameInSharedPref(mNickName);

                // Joining an existing room finishes the screen at once without waiting for a
                // result; creating a room keeps the screen open behind the progress dialog until a
                // callback arrives.
                if (mCallExistingConference) {
                    MultiPartyConferenceManager.getInstance().callRoom(callOptions, MultiPartiVideoCallSettingsActivity.this);
                    finish();
                } else {
                    mTransparentProgressDialog = TransparentProgressDialog.showNonCancelable(MultiPartiVideoCallSettingsActivity.this, getString(R.string.mpv_wating_for_the_room_creation));
                    MultiPartyConferenceManager.getInstance().createRoomAndInvite(callOptions, new OperationCallback() {
                        // Success callback: the dialog goes away and the screen closes.
                        @Override
                        public void a() {
                            dismissProgresDialog();
                            finish();
                        }

                        @Override
                        public void a(int errorCode, String s) {
                            dismissProgresDialog();
                            DialogHelper.postToast(getString(R.string.mpv_failed_to_create_conference));
                            finish();
                        }
                    }, MultiPartiVideoCallSettingsActivity.this);
                }
            }
        });

    }

    /**
     * Writes under the same key that loadNicknameFromSharedPref reads; commit writes
     * synchronously, and its boolean result is ignored.
     */
    private void saveNicknameInSharedPref(final String nickname) {
        final SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        editor.putString("mpv_nickname", nickname);
        editor.commit();
    }

    /**
     * Puts a saved nickname into the field only when both exist. Because it runs after the text
     * watcher is attached, setText also fills mNickName and updates the button: a saved 'Sam' (3
     * characters) enables it at once.
     */
    private void loadNicknameFromSharedPref() {
        final String prefNick = KandyApplication.getInstance().getStartPreferences().getString("mpv_nickname", null);
        if (mNickNameInputView != null && !TextUtils.isEmpty(prefNick)) {
            mNickNameInputView.setText(prefNick);
        }
    }

    /**
     * The null check is needed because the dialog is created only on the new-room path; joining an
     * existing room never creates it.
     */
    private void dismissProgresDialog() {
        if (mTransparentProgressDialog != null) {
            mTransparentProgressDialog.dismiss();
        }
    }

    @Override
    protected void initSettingsList(@NonNull final ArrayList<SettingsEntry> settingsItemList) {
        //Todo revist EDIT_TEXT NICK NAME
        mNickNameSettingsItem = new SettingsEntry(ParamViewType.EDIT_TEXT, SettingItem.VIDEO_SETTINGS, getString(R.string.mpv_settings_enter_nickname_title), getString(R.string.mpv_settings_nickname_hint));
        // The nickname row comes first, followed by the video and speaker check boxes, which take
        // their initial state from the current flags.
        settingsItemList.add(mNickNameSettingsItem);
        settingsItemList.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.VIDEO_SETTINGS, getString(R.string.mpv_settings_video_tittle), getString(R.string.mpv_settings_video_text), mEnableCallWithVideo));
        settingsItemList.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.SPEACKER_SETTINGS, getString(R.string.mpv_settings_speacker_tittle), getString(R.string.mpv_settings_set_speacker_on), mEnableCallSpeacker));

    }

    @Override
    protected void handleOnItemSelected(final View view, final SettingItem settingItem) {
        // No implementation.
    }

    /**
     * Flips the flag that matches the entry's setting item and sets the box to the flag's new
     * value; for example, video on becomes off and the box is unchecked.
     */
    @Override
    protected void onCheckBoxClicked(@NonNull final CompoundButton view) {
        // The tag must be the SettingsEntry bound to this check box.
        final SettingsEntry sItem = (SettingsEntry) view.getTag();
        // If the item matches no case, every flag stays unchanged and the box is unchecked,
        // because newState keeps its false default.
        boolean newState = false;

        switch (sItem.getSettingItem()) {
            case VIDEO_SETTINGS:
                mEnableCallWithVideo = !mEnableCallWithVideo;
                newState = mEnableCallWithVideo;
                break;
            case SPEACKER_SETTINGS:
                mEnableCallSpeacker = !mEnableCallSpeacker;
                newState = mEnableCallSpeacker;
                break;
            case MUTE_SETTINGS:
                mEnableCallMuted = !mEnableCallMuted;
                newState = mEnableCallMuted;
                break;
            case ALLOW_UNMUTE_SETTINGS:
                mEnableCallCouldBeUnmuted = !mEnableCallCouldBeUnmuted;
                newState = mEnableCallCouldBeUnmuted;
                break;
        }
        view.setChecked(newState);
    }


    @Override
    @Nullable
    protected View displayItem(final LayoutInflater inflater, final SettingsEntry item) {
        return null;
    }

    /**
     * Extends the base edit-text row: keeps a reference to its input field, formats the hint with
     * the minimum length, sets the keyboard action to Done, and pushes the row down by the buddy
     * list header height.
     */
    @Override
    protected View displayEditTextItem(@NonNull final LayoutInflater inflater, @NonNull final SettingsEntry item) {
        final View v = super.displayEditTextItem(inflater, item);
        mNickNameInputView = (EditText) v.findViewById(R.id.tvSettingTextInput);
        mNickNameInputView.setHint(getString(R.string.mpv_settings_nickname_hint, MIN_NICK_NAME_LENGTH));
        mNickNameInputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        View targetValue = v.findViewById(R.id.rel_more_line_layout);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) targetValue.getLayoutParams();
        marginParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.buddy_list_header_height), 0, 0);

        mNickNameInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence content, final int startChar, final int charNumber, final int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(final CharSequence content, final int startChar, final int beforeText, final int charNumber) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(@NonNull final Editable newContent) {

                // Trimmed before the check, so spaces don't count: '  ab ' gives 2 characters and
                // leaves the button disabled, while 'abc' enables it.
                String nickNameTemp = newContent.toString().trim();
                if (nickNameTemp.length() >= MIN_NICK_NAME_LENGTH) {
                    mContinueButton.setEnabled(true);
                } else {
                    mContinueButton.setEnabled(false);
                }

                // Stored even when too short; the disabled button is what stops a short name from
                // being used.
                mNickName = nickNameTemp;
            }
        });
        // Called only after the watcher is attached, so a prefilled nickname goes through the same
        // length check.
        loadNicknameFromSharedPref();
        return v;
    }


    @Nullable
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        // No section
        return null;
    }


    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        // The up arrow this shows is handled by the home case in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Home/up indicator has been clicked.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNickNameInputView.getWindowToken(), 0);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
