/*
 * Shows the signed-in user's profile and lets the user edit it: picture, display name, a presence
 * toggle, this device's name, and whether this device takes family calls. FeatureConfig flags read
 * in onCreateView decide which sections exist. onActivityCreated and onResume fill the views first
 * from the profile JSON cached in start preferences and then from ProfileApi.getFullProfile. Every
 * edit, whether a toggle click, an IME done key or the save button, goes through saveProfile,
 * which builds a FullProfileUpdateRequest from the current view state. The progressDialog and
 * isInEditMode fields tie the save and fetch callbacks together, and the picture flows from camera
 * or gallery through a crop activity and a background upload into imageUrl.
 */
package com.talsatix.ui.frag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.R;
import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.ui.input.MaxLengthCounter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.contacts.profile.EmptyCallback;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.FullProfileUpdateRequest;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.contacts.profile.ProfileCallback;
import com.talsatix.contacts.profile.ProfileParser;
import com.talsatix.contacts.profile.ResponseHandler;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.FileHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.util.PermissionUtils;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.tortanor.ui.register.AfterTextChangedListener;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.KandyTitleActivity;
import com.tortanor.ui.MyProfileActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered as a contact event listener with the comm connection from onResume until onPause.
 */
public class MyProfileFragment extends Fragment implements ContactManager.ContactEventListener {
    static final String TAG = MyProfileFragment.class.getSimpleName();


    private LinearLayout editNameLayout;
    /**
     * Only the latest spinner is referenced here, because saveProfile replaces it on each call.
     * dismissProgressDialog, the save and fetch callbacks, and onPause all dismiss this one
     * instance.
     */
    ProgressDialog progressDialog;
    private RelativeLayout profileImageWrapper;
    LinearLayout profileNameWrapper;
    /**
     * Server key of the profile picture. It is filled either from the loaded profile's user-type
     * label or from the upload result after a crop. saveProfile sends it, or an empty string while
     * it is null.
     */
    @Nullable
    String imageUrl;
    private boolean isResumed;
    private LinearLayout profileLastSeenWrapper;
    LinearLayout associationGroupWrapper;
    LinearLayout callerIdsWrapper;
    LinearLayout didWrapper;
    LinearLayout groupDidWrapper;
    private TextView userNameText;
    private SharedPreferences prefs;

    private LinearLayout regularLayout;
    private LinearLayout editLayout;
    private TextView userIdText;

    private LinearLayout adminSettingsLayout;
    private LinearLayout deviceSettingsLayout;
    private LinearLayout deviceListSettingsLayout;
    private LinearLayout acceptFamilyCallsLayout;
    TextView familyCallsToggleButton;
    TextView deviceNameTitleText;
    EditText editDeviceNameEditText;


    /**
     * Obtained in onActivityCreated. The crop branch of onActivityResult uses it to remember where
     * the cropped picture was saved.
     */
    SharedPreferences.Editor prefsEditor;
    private LinearLayout editDeviceNameLayout;

    private ImageView profileImageView;
    private ImageButton leftButton;
    private ImageButton rightButton;
    EditText nameEditText;
    private TextView editNameMaxLengthText;
    private ImageView clearNameButton;
    TextView lastSeenToggleButton;
    private LinearLayout callerIdsList;
    private TextView associationGroupEditText;
    private TextView groupDidEditText;
    LinearLayout didNumbers;
    private ImageView acceptFamilyCallsCheckBox;
    private ImageButton chooseProfileImageButton;
    private TextView editDeviceNameMaxLengthText;

    /**
     * Anchored to the choose-image button. It is shown instead of the dialog only when
     * profileScreen_showChooseImageAsAPopup is set.
     */
    PopupMenu popupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (BaseHeaderActivity.shouldLogout) {
            // The removal is committed, but inflation still runs below and the view is returned as
            // usual.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        View rootView = inflater.inflate(R.layout.profile_fragment, null,
                false);

        // This same pair of flags also gates menu inflation, onPrepareOptionsMenu and setEditMode.
        // When either flag is off, leftButton and rightButton stay unset and setEditMode does
        // nothing.
        if (FeatureConfig.getBoolean("profileScreen_enableEditSettings")
                && FeatureConfig.getBoolean("profileScreen_showEditButtonInActionBar")) {
            // The cast assumes the fragment held in R.id.menu_top_id is a MenuTopFragment.
            MenuTopFragment fragment2 = (MenuTopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id);

            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.menu_top_buttons, null);
            rightButton = (ImageButton) ll.findViewById(R.id.right_button);
            rightButton.setImageResource(R.drawable.edit_action_selector);
            leftButton = (ImageButton) ll.findViewById(R.id.left_button);
            leftButton.setImageResource(R.drawable.ic_menu_cancel);
            // In edit mode this press saves, and edit mode is left later by the save or fetch
            // callbacks rather than here. Otherwise the press only switches the views into edit
            // mode.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isInEditMode) {
                        saveAndExitEditMode();
                    } else {
                        enterEditMode();
                    }
                }
            });

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelEditMode();
                }
            });
            // setEditMode later finds R.id.right_button_word through the right button's parent, so
            // that view must come from this inflated menu_top_buttons layout.
            fragment2.setCustomView((View) ll);
            fragment2.setTitle(getString(R.string.my_profile_title));
        }


        acceptFamilyCallsCheckBox = (ImageView) rootView.findViewById(R.id.acceptFamilyCallsCheckBox);
        acceptFamilyCallsCheckBox.setBackgroundResource(R.drawable.check_box_selector);
        profileImageView = (ImageView) rootView.findViewById(R.id.profileImageView);
        chooseProfileImageButton = (ImageButton) rootView.findViewById(R.id.choose_profile_image_button);
        nameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
        editNameMaxLengthText = (TextView) rootView.findViewById(R.id.edit_name_max_length_text);
        clearNameButton = (ImageView) rootView.findViewById(R.id.clearNameButton);
        lastSeenToggleButton = (TextView) rootView.findViewById(R.id.lastSeenToggleButton);
        callerIdsList = (LinearLayout) rootView.findViewById(R.id.callerIdsList);
        associationGroupEditText = (TextView) rootView.findViewById(R.id.associationGroupEditText);
        groupDidEditText = (TextView) rootView.findViewById(R.id.groupDidEditText);

        profileImageWrapper = (RelativeLayout) rootView.findViewById(R.id.profileImageWrapper);
        if (FeatureConfig.getBoolean("profileScreen_showImage")) {
            profileImageWrapper.setVisibility(View.VISIBLE);
            chooseProfileImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the popup flag set, the popup is shown. Otherwise a two-item dialog
                    // offers the photo library or the camera.
                    if (FeatureConfig.getBoolean("profileScreen_showChooseImageAsAPopup")) {
                        popupMenu.show();
                    } else {
                        final String chooseLabel = getString(R.string.choose_photo_from_library);
                        final String takePhotoLabel = getString(R.string.take_photo);
                        final CharSequence[] items = new CharSequence[]{chooseLabel, takePhotoLabel};

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.change_profile_image_title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The choice is matched by label text, not position: index 0 is
                                // the library and index 1 is the camera.
                                if (items[which].equals(takePhotoLabel)) {
                                    // Both permissions are checked together under request code 1.
                                    // onRequestPermissionsResult watches that same code to
                                    // continue the camera flow.
                                    String[] permissions = new String[2];
                                    permissions[0] = Manifest.permission.CAMERA;
                                    permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // request code 1: take photo
                                    if (PermissionUtils.checkAndRequestPermissions(getActivity(), permissions, 1)) {
                                        // The camera is told to write to the temp capture URI.
                                        // onActivityResult then crops that same file under request
                                        // code 1. getImageTempUri may return null if the temp file
                                        // could not be made.
                                        ActivityIntentHelper.takePhoto(getActivity(), 1, getImageTempUri());
                                    } else {
                                        // When the check returns false, only this log line is
                                        // written here. The camera is launched afterwards from
                                        // onRequestPermissionsResult.
                                        LogManager.logger.e(TAG + "no permissions: " );
                                    }
                                } else if (items[which].equals(chooseLabel)) {
                                    // request code 2: choose photo
                                    ActivityIntentHelper.pickImage(getActivity(), 2);
                                }
                            }
                        });
                        builder.show();
                    }
                }
            });
        } else {
            profileImageWrapper.setVisibility(View.GONE);
        }

        profileNameWrapper = (LinearLayout) rootView.findViewById(R.id.profileNameWrapper);
        editNameLayout = (LinearLayout) rootView.findViewById(R.id.edit_name_layout);
        if (FeatureConfig.getBoolean("profileScreen_showName")) {
            profileNameWrapper.setVisibility(View.VISIBLE);
            clearNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode, saveProfile sends this empty text as the name, because it only
                    // swaps in userNameText outside edit mode.
                    nameEditText.setText("");
                }
            });

            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The done key saves at once. Returning false leaves the action unconsumed, so
                    // the editor's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        saveProfile();
                        nameEditText.clearFocus();
                        hideKeyboard();
                    }
                    return false;
                }
            });
        } else {
            profileNameWrapper.setVisibility(View.GONE);
        }

        profileLastSeenWrapper = (LinearLayout) rootView.findViewById(R.id.profileLastSeenWrapper);
        if (FeatureConfig.getBoolean("profileScreen_showBlockPresence")) {
            profileLastSeenWrapper.setVisibility(View.VISIBLE);
            lastSeenToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle's selected state is flipped first because saveProfile reads
                    // isSelected from this button to build the request.
                    boolean selected = lastSeenToggleButton.isSelected();
                    setToggleState(lastSeenToggleButton, !selected);
                    saveProfile();
                }
            });
        } else {
            profileLastSeenWrapper.setVisibility(View.GONE);
        }
        associationGroupWrapper = (LinearLayout) rootView.findViewById(R.id.associationGroupWrapper);
        callerIdsWrapper = (LinearLayout) rootView.findViewById(R.id.callerIdsWrapper);
        didWrapper = (LinearLayout) rootView.findViewById(R.id.didWrapper);
        didNumbers = (LinearLayout) rootView.findViewById(R.id.didNumbers);
        groupDidWrapper = (LinearLayout) rootView.findViewById(R.id.groupDidWrapper);

        regularLayout = (LinearLayout) rootView.findViewById(R.id.regular_layout);
        editLayout = (LinearLayout) rootView.findViewById(R.id.edit_layout);
        editDeviceNameEditText = (EditText) rootView.findViewById(R.id.edit_device_name_edit_text);
        editDeviceNameMaxLengthText = (TextView) rootView.findViewById(R.id.edit_device_name_max_length_text);
        // Created whether or not the image section is shown. It is only displayed through the
        // choose-image click above.
        popupMenu = new PopupMenu(getActivity(), chooseProfileImageButton);
        // Inflating the Popup using xml file
        popupMenu.getMenuInflater()
                .inflate(R.menu.choose_image_profile_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.action_view_photo) {

                        } else if (menuItem.getItemId() == R.id.action_take_photo) {

                        } else {
                            menuItem.getItemId();
                        }
                        return false;
                    }
                });
        // User id row visibility depends only on its flag. Its text is filled in
        // updateProfileDetails from the family name.
        userIdLayout = (LinearLayout) rootView.findViewById(R.id.user_id_layout);
        if (FeatureConfig.getBoolean("profileScreen_showUserId")) {
            userIdLayout.setVisibility(View.VISIBLE);
        } else {
            userIdLayout.setVisibility(View.GONE);
        }

        acceptFamilyCallsLayout = (LinearLayout) rootView.findViewById(R.id.accept_family_calls_layout);
        if (FeatureConfig.getBoolean("profileScreen_showAcceptFamilyCalls")) {
            acceptFamilyCallsLayout.setVisibility(View.VISIBLE);
        } else {
            acceptFamilyCallsLayout.setVisibility(View.GONE);
        }

        adminSettingsLayout = (LinearLayout) rootView.findViewById(R.id.admin_settings_layout);
        if (FeatureConfig.getBoolean("profileScreen_showAdminSettings")) {
            adminSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            adminSettingsLayout.setVisibility(View.GONE);
        }
        deviceListSettingsLayout = (LinearLayout) rootView.findViewById(R.id.device_list_settings_layout);
        deviceSettingsLayout = (LinearLayout) rootView.findViewById(R.id.device_settings_layout);
        editDeviceNameLayout = (LinearLayout) rootView.findViewById(R.id.edit_device_name_layout);

        // The device-list entry and the device settings block share one flag. updateProfileDetails
        // may later swap the device-list entry against the admin entry.
        if (FeatureConfig.getBoolean("profileScreen_showDeviceSettings")) {
            deviceListSettingsLayout.setVisibility(View.VISIBLE);
            deviceSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            deviceListSettingsLayout.setVisibility(View.GONE);
            deviceSettingsLayout.setVisibility(View.GONE);
        }

        // With edit settings off, the whole edit layout is hidden, so only the regular read-only
        // layout and the toggles remain usable.
        if (FeatureConfig.getBoolean("profileScreen_enableEditSettings")) {
            if (FeatureConfig.getBoolean("profileScreen_showDeviceSettings")) {
                editDeviceNameLayout.setVisibility(View.VISIBLE);
                // The counter shows the remaining characters against the configured maximum. Its
                // change listener does nothing.
                int maxDeviceNameLength = FeatureConfig.getInt("registration_max_device_name_length");
                MaxLengthCounter.attach(editDeviceNameEditText, editDeviceNameMaxLengthText, maxDeviceNameLength, new AfterTextChangedListener() {
                    @Override
                    public void onAfterTextChanged() {

                    }
                });
            } else {
                editDeviceNameLayout.setVisibility(View.GONE);
            }

            if (FeatureConfig.getBoolean("profileScreen_showName")) {
                editNameLayout.setVisibility(View.VISIBLE);
                int maxNameLength = FeatureConfig.getInt("registration_max_name_length");
                MaxLengthCounter.attach(nameEditText, editNameMaxLengthText, maxNameLength, new AfterTextChangedListener() {
                    @Override
                    public void onAfterTextChanged() {

                    }
                });
            } else {
                editNameLayout.setVisibility(View.GONE);
            }
        } else {
            editLayout.setVisibility(View.GONE);
        }

        userNameText = (TextView) rootView.findViewById(R.id.user_name_text);
        userIdText = (TextView) rootView.findViewById(R.id.user_id_text);
        deviceNameTitleText = (TextView) rootView.findViewById(R.id.device_name_title_text);

        familyCallsToggleButton = (TextView) rootView.findViewById(R.id.family_calls_toogel_button);

        // Navigation requires the cached profile JSON to parse. If parsing yields null, a network
        // error toast is shown and the screen stays put.
        adminSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
                String profileData = startPrefs.getString("profile_json_data_key", "");
                ContactInfo myProfileInfo = ProfileParser.parseJson(profileData);
                if (myProfileInfo == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.my_profile_network_error), Toast.LENGTH_SHORT).show();
                } else {
                    // The casts assume the host is a MyProfileActivity that is also a
                    // KandyTitleActivity. The title bar's custom view is cleared so the edit
                    // buttons do not stay over the admin screen.
                    Fragment fragment = ((MyProfileActivity) getActivity()).getAdminFragment();
                    KandyTitleActivity titleActivity = (KandyTitleActivity) getActivity();
                    titleActivity.mTitleFragment.setCustomView(null);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_ADMIN", true);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replacing the root container and adding to the back stack lets back return
                    // here. onResume then reloads the profile.
                    fragmentTransaction.replace(R.id.rootProfileLayout, fragment);
                    fragmentTransaction.addToBackStack(null).commit();
                }
            }
        });

        // Same flow as the admin entry, but it opens the activity's device fragment.
        deviceListSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
                String profileData = startPrefs.getString("profile_json_data_key", "");
                ContactInfo myProfileInfo = ProfileParser.parseJson(profileData);
                if (myProfileInfo == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.my_profile_network_error), Toast.LENGTH_SHORT).show();
                } else {
                    Fragment fragment = ((MyProfileActivity) getActivity()).getDevieFragment();
                    KandyTitleActivity titleActivity = (KandyTitleActivity) getActivity();
                    titleActivity.mTitleFragment.setCustomView(null);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_ADMIN", false);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.rootProfileLayout, fragment);
                    fragmentTransaction.addToBackStack(null).commit();
                }
            }
        });

        // Same flip-then-save pattern as the presence toggle. The selected state becomes the
        // device's primary flag in the request.
        familyCallsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = familyCallsToggleButton.isSelected();
                setToggleState(familyCallsToggleButton, !selected);
                saveProfile();
            }
        });

        // Pressing done on the device name field saves. In edit mode an empty field stops the save
        // with an error dialog.
        editDeviceNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveProfile();
                    editDeviceNameEditText.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        // Admin settings stay hidden whatever the flag until updateProfileDetails decides from the
        // loaded profile. That only happens when both the device and admin flags are on.
        adminSettingsLayout.setVisibility(View.GONE);

        // Both toggles start off until a profile is loaded.
        setToggleState(familyCallsToggleButton, false);
        setToggleState(lastSeenToggleButton, false);
        // Sets the initial non-edit layout. It only has an effect when both edit-button flags are
        // on.
        setEditMode(false);

        return rootView;
    }

    private LinearLayout userIdLayout;

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The menu is inflated only for the same flag pair that builds the top-bar buttons, so the
        // menu lookups in onPrepareOptionsMenu apply to this menu.
        if (FeatureConfig.getBoolean("profileScreen_enableEditSettings")
                && FeatureConfig.getBoolean("profileScreen_showEditButtonInActionBar")) {
            inflater.inflate(R.menu.my_profile_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Edit and cancel switch the mode directly. Done saves and leaves edit mode only when the
        // save or fetch callback runs.
        if (item.getItemId() == R.id.action_edit) {
            LogManager.logger.d("action bar menu click on edit");
            setEditMode(true);
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            LogManager.logger.d("action bar menu click on cancel edit");
            saveAndExitEditMode();
            return true;
        } else if (item.getItemId() == R.id.action_cancel) {
            LogManager.logger.d("action bar menu click on cancel edit");
            // Cancel leaves any typed name or device name in the edit fields until the next
            // updateProfileDetails overwrites them.
            setEditMode(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // invalidateOptionsMenu in setEditMode triggers this again. Edit shows outside edit mode,
        // while cancel and done show inside it.
        if (FeatureConfig.getBoolean("profileScreen_enableEditSettings")
                && FeatureConfig.getBoolean("profileScreen_showEditButtonInActionBar")) {
            MenuItem editItem = menu.findItem(R.id.action_edit);
            MenuItem cancelEditItem = menu.findItem(R.id.action_cancel);
            MenuItem doneItem = menu.findItem(R.id.action_done);
            if (isInEditMode) {
                editItem.setVisible(false);
                cancelEditItem.setVisible(true);
                doneItem.setVisible(true);
            } else {
                editItem.setVisible(true);
                cancelEditItem.setVisible(false);
                doneItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    public void enterEditMode() {
        setEditMode(true);
    }

    /**
     * Edit mode is not left here. It ends in the fetchFullProfile callback, or in onSuccess when
     * the miniserver flag is on. On an error the screen stays in edit mode so the user can retry.
     */
    public void saveAndExitEditMode() {
        saveProfile();
        hideKeyboard();
    }

    public void cancelEditMode() {
        setEditMode(false);
    }

    /**
     * Nothing changes unless both edit-button flags are on, so isInEditMode then stays false.
     * saveProfile then always takes the name and device name from the displayed texts.
     */
    public void setEditMode(boolean isInEditMode) {
        if (FeatureConfig.getBoolean("profileScreen_enableEditSettings")
                && FeatureConfig.getBoolean("profileScreen_showEditButtonInActionBar")) {
            if (isInEditMode) {
                regularLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                chooseProfileImageButton.setVisibility(View.VISIBLE);
                userNameText.setVisibility(View.INVISIBLE);
                rightButton.setSelected(true);
                // Closing the keyboard on entry keeps it from covering the edit layout as it
                // appears.
                hideKeyboard();
            } else {
                regularLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                leftButton.setVisibility(View.GONE);
                chooseProfileImageButton.setVisibility(View.GONE);
                userNameText.setVisibility(View.VISIBLE);
                rightButton.setSelected(false);
            }
            ((TextView) ((View) rightButton.getParent()).findViewById(R.id.right_button_word))
                    .setText(isInEditMode ? R.string.menu_title_action_done : R.string.menu_title_action_edit);
            // The field is set only after the views are switched. The saveProfile and fetch
            // callbacks read it to pick the data source and to know whether to leave edit mode.
            this.isInEditMode = isInEditMode;
            LogManager.logger.d("before invalidateOptionsMenu mIsInEditMode: " + isInEditMode);
            // Makes the menu be prepared again so its items match the new mode.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * True only between a successful setEditMode(true) and the next setEditMode(false).
     */
    boolean isInEditMode;

    /**
     * Used for both the presence and family-calls toggles, each with the same on and off strings.
     * The selected flag set last is the state that saveProfile sends.
     */
    public void setToggleState(@NonNull TextView toggleButton, boolean isToggleOn) {
        if (isToggleOn) {
            UiHelper.setViewBackground(toggleButton, getResources().getDrawable(R.drawable.switch_on));
            toggleButton.setText(getResources().getString(R.string.last_seen_toggle_button_on));
            toggleButton.setGravity(Gravity.RIGHT
                    | Gravity.CENTER_VERTICAL);
        } else {
            UiHelper.setViewBackground(toggleButton, getResources().getDrawable(R.drawable.switch_off));
            toggleButton.setText(getResources().getString(R.string.last_seen_toggle_button_off));
            toggleButton.setGravity(Gravity.LEFT
                    | Gravity.CENTER_VERTICAL);
        }

        toggleButton.setSelected(isToggleOn);
    }

    /**
     * The name field's window token stands for the fragment's window, so this also closes a
     * keyboard opened for the device name field.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prefsEditor is created here, so the crop branch of onActivityResult depends on this
        // callback having run first.
        prefs = KandyApplication.getInstance().getStartPreferences();
        prefsEditor = prefs.edit();

        // A picture saved by an earlier crop is decoded at full size. A missing or unreadable file
        // yields a null bitmap, which clears the image view.
        String profilePicPath = prefs.getString("user_profile_pic_path", null);
        if (profilePicPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(profilePicPath, options);
            profileImageView.setImageBitmap(bm);
        }
        // onResume calls loadProfile as well, so the first display loads the cached data and
        // fetches the profile twice.
        loadProfile();
    }

    /**
     * Shows the cached profile at once, then asks the server for the full profile. If the cache
     * does not parse, only the fetch fills the views.
     */
    private void loadProfile() {
        SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
        String profileData = startPrefs.getString("profile_json_data_key", "");
        ContactInfo myProfileInfo = ProfileParser.parseJson(profileData);
        if (myProfileInfo != null) {
            updateProfileDetails(myProfileInfo);
        }
        fetchFullProfile();
    }

    /**
     * Safe to call before any save has created a spinner.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the update from whatever the views show: name, presence toggle, picture key, device
     * name and family-calls toggle. It returns early when the activity is gone, when there is no
     * network, or when the device name is empty in edit mode.
     */
    final void saveProfile() {
        if (getActivity() != null) {
            // Returning before the spinner is built means no dialog is left to dismiss.
            if (((BaseKandyActivity) getActivity()).showNoNetworkDialogIfNeeded()) {
                return;
            }

            // The spinner is not cancelable, so it stays up until a callback, the validation
            // branch or onPause dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.my_profile_dialog_title);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Outside edit mode the name comes from the displayed text. If that text equals the
            // placeholder shown for a profile without a name, null is sent instead of the
            // placeholder. For example, flipping a toggle on a nameless profile sends a null name.
            String userName = nameEditText.getText().toString();
            if (!isInEditMode || userName == null) {
                userName = userNameText.getText().toString();
                if (userName.equals(getResources().getString(R.string.my_profile_name_edit_text))) {
                    userName = null;
                }
            }
            // Starts as the displayed device name. It is swapped for the edit field's text below
            // only in edit mode.
            String userFamilyId = deviceNameTitleText.getText().toString();
            String deviceName = editDeviceNameEditText.getText().toString();
            // An empty device name in edit mode is rejected. OK restores the field to the
            // displayed name, the spinner is dismissed and nothing is sent.
            if (isInEditMode && TextUtils.isEmpty(deviceName)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setTitle(R.string.my_profile_device_name_error_title);
                alertDialogBuilder.setMessage(R.string.my_profile_device_name_error_text);
                alertDialogBuilder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!false) {
                            String text = deviceNameTitleText.getText().toString();
                            editDeviceNameEditText.setText(text);
                        }
                        return;
                    }
                });
                alertDialogBuilder.create();
                alertDialogBuilder.show();
                dismissProgressDialog();
                return;
            }

            // In edit mode the typed device name is sent. Otherwise the one already shown is sent.
            userFamilyId = isInEditMode ? deviceName : userFamilyId;

            // The name goes in as the session token, the application user name as the device id,
            // and the presence toggle as the notify flag.
            FullProfileUpdateRequest request = new FullProfileUpdateRequest(KandyApplication.getAppTypeId());
            request.setSessionToken(userName);
            request.setDeviceId(KandyApplication.getInstance().getUsername());
            request.setNotify(lastSeenToggleButton.isSelected());
            // the picture's server key (uploaded, or as the profile gave it) goes out as its image uri
            request.setSecret(imageUrl == null ? "" : imageUrl);

            // Describes this device only: the chosen device name, this device's id, and the
            // family-calls toggle as its primary flag.
            AlienContactDevice capabilities = new AlienContactDevice();
            capabilities.setDeviceName(userFamilyId);
            capabilities.setContactId(KandyApplication.getDeviceId());
            capabilities.setPrimary(familyCallsToggleButton.isSelected());
            request.setDevice(capabilities);


            ProfileApi.updateFullProfile(request, new ResponseHandler(new EmptyCallback() {
                @Override
                public void onSuccess() {
                    // The spinner stays up after a successful update. It is dismissed, and edit
                    // mode is left, by the fetchFullProfile callback, by onPause, or here when no
                    // fetch is made.
                    if (FeatureConfig.getBoolean("should_profile_settings_use_connection_to_miniserver")) {
                        if (isInEditMode) {
                            setEditMode(false);
                        }
                        dismissProgressDialog();
                    }
                    // fetchFullProfile does nothing when the miniserver flag is on. So exactly one
                    // of the two branches leaves edit mode and dismisses the spinner: the block
                    // above when the flag is on, the fetch callback when it is off.
                    fetchFullProfile();
                    // Requests an update of the remote address book after each successful save.
                    // Both outcomes only log.
                    AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB, new OperationCallback() {
                        @Override
                        public void a() {
                            final Activity activity = getActivity();
                            // The callback can arrive after the screen is closed, so the activity
                            // is checked before posting to the UI thread.
                            if (activity == null || activity.isFinishing()) {
                                LogManager.logger.d("MyProfileFragment:sendRequestGetRemoteAddressBook():sendUpdateRequest():onRequestSucceded(): activity == null or activity is finishing");
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogManager.logger.d(TAG + " sendRequestGetAddressBookTask finish");
                                }
                            });
                        }

                        @Override
                        public void a(int statusCode, String responsePhrase) {
                            LogManager.logger.d("MyProfileFragment:sendRequestGetAddressBook():sendUpdateRequest():onRequestFailed error: " + responsePhrase + " responseCode: " + statusCode);
                        }
                    });
                }

                @Override
                public void onError(int responseCode, String error) {
                    // Edit mode is kept on failure so the user's edits remain for another try.
                    dismissProgressDialog();
                    showUpdateStatusError();
                }
            }));
        }
    }

    public void showUpdateStatusError() {
        // Callbacks can arrive after the fragment is detached. Without this check, getResources
        // would fail.
        if (isAdded()) {
            DialogHelper.showMessageDialog(getActivity(), null, getResources().getString(R.string.failed_to_update_user_status));
        }
    }

    final void fetchFullProfile() {
        // With the miniserver flag on, no fetch is made and the views keep the cached data.
        if (!FeatureConfig.getBoolean("should_profile_settings_use_connection_to_miniserver")) {
            ProfileApi.getFullProfile(new FullProfileCallback(new ProfileCallback() {
                @Override
                public void onProfileLoaded(@Nullable ContactInfo myFullProfile) {
                    LogManager.logger.d("sendRequestGetFullProfile getMyFullProfile RequstSucceded " + myFullProfile);
                    if (myFullProfile != null) {
                        // The profile is applied only if it lists this device's id. Whatever the
                        // content, a loaded reply still leaves edit mode and dismisses the
                        // spinner.
                        if (myFullProfile.findEntry(KandyApplication.getDeviceId()) != null) {
                            updateProfileDetails(myFullProfile);
                        } else {
                            LogManager.logger.d("MyProfileFragment getDeviceFullProfile this device isnt assoisiaed to this user");
                        }
                    } else {
                        LogManager.logger.d("MyProfileFragment getDeviceFullProfile is empty");
                    }
                    if (isInEditMode) {
                        setEditMode(false);
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onError(int resultCode, String error) {
                    LogManager.logger.d("sendRequestGetFullProfile getMyFullProfile RequstFailed " + resultCode + " " + error);
                    dismissProgressDialog();
                    showUpdateStatusError();
                }
            }));
        }
    }

    private void updateProfileDetails(@NonNull final ContactInfo myInfo) {
        // Both load paths can call this after the fragment has left its activity. Returning early
        // avoids resource and view access then.
        if (!isAdded()) {
            LogManager.logger.e("MyProfileFrgment is not added");
            return;
        }
        // The profile's entries are passed to the comm connection before any view is filled.
        KandyApplication.getInstance().getCommConnection().setContactGroups(myInfo.getEntries());
        {
            // The user type's label is used as the picture key. An empty label leaves any earlier
            // imageUrl as it was, and only the name background colour changes.
            String profileImageUrl = myInfo.getUserType().label;
            if (!TextUtils.isEmpty(profileImageUrl)) {
                this.imageUrl = profileImageUrl;
                userNameText.setBackgroundColor(getResources().getColor(R.color.my_profile_user_name_with_image_profile_bg));
            } else {
                userNameText.setBackgroundColor(getResources().getColor(R.color.my_profile_user_name_bg));
            }
        }
        {
            // An empty name shows the placeholder that saveProfile later maps back to null. The
            // edit field keeps its previous text in that case.
            String displayName = myInfo.getUserType().getName();
            if (!TextUtils.isEmpty(displayName)) {
                userNameText.setText(displayName);
                nameEditText.setText(displayName);
            } else {
                userNameText.setText(getResources().getString(R.string.my_profile_name_edit_text));
            }
        }
        {
            // The family name fills the user id row. It is left unchanged when the profile has
            // none.
            String familyNumber = myInfo.getFamilyName();
            if (!TextUtils.isEmpty(familyNumber)) {
                userIdText.setText(familyNumber);
            } else {
                LogManager.logger.d("updateProfileDetailsFromWebServices familyNumber dosn't exist");
            }
        }
        {
            String deviceId = KandyApplication.getDeviceId();

            // The family-calls toggle is set only when the profile has an entry for this device,
            // so it otherwise keeps its current state.
            AlienContactDevice capabilities = myInfo.findEntry(deviceId);
            if (capabilities != null) {
                setToggleState(familyCallsToggleButton, capabilities.isPrimary());
            }
        }

        // The user type's favourite flag drives the presence toggle on every load.
        setToggleState(lastSeenToggleButton, myInfo.getUserType().isFavorite);

        if (FeatureConfig.getBoolean("profileScreen_showDeviceSettings") && FeatureConfig.getBoolean("profileScreen_showAdminSettings")) {
            // The user type's blocked flag picks which entry is shown: the admin entry when set,
            // otherwise the device list entry.
            boolean isAdmin = myInfo.getUserType().isBlocked;
            if (isAdmin) {
                adminSettingsLayout.setVisibility(View.VISIBLE);
                deviceListSettingsLayout.setVisibility(View.GONE);
            } else {
                adminSettingsLayout.setVisibility(View.GONE);
                deviceListSettingsLayout.setVisibility(View.VISIBLE);
            }
        }
        {
            String deviceId = KandyApplication.getDeviceId();
            // An entry with no device name clears both the title and the edit field, so a later
            // edit-mode save asks for a name.
            AlienContactDevice capabilities = myInfo.findEntry(deviceId);
            if (capabilities != null) {
                String deviceName = capabilities.getDeviceName();
                if (!TextUtils.isEmpty(deviceName)) {
                    deviceNameTitleText.setText(deviceName);
                    editDeviceNameEditText.setText(deviceName);
                } else {
                    LogManager.logger.d("updateProfileDetailsFromWebServices deviceName dosn't exist");
                    deviceNameTitleText.setText("");
                    editDeviceNameEditText.setText("");
                }
            }
        }
    }

    /**
     * Request codes are 1 for the camera, 2 for the gallery and 3 for the crop. The crop branch
     * alone checks data for null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        // request codes: 1 take photo, 2 choose photo, 3 crop image
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // When no crop activity can start, the picture is not changed and the temp capture
            // file is removed.
            if (!startCrop(getImageTempUri())) {
                data.getExtras().get("data");
                // Same folder, name and extension as getImageTempUri, so this refers to the file
                // the camera wrote.
                File tempFile = FileHelper.createMediaFileByExtension(FileHelper.FolderType.PROFILE, "photo_temp_capture", FileHelper.FileExtensionType.jpg);
                if (tempFile == null) {
                    LogManager.logger.e("MyProfileFragment:deleteImageTempFile failed to create temp file");
                } else {
                    tempFile.delete();
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The gallery pick is cropped like a camera shot. Without a crop activity, a reduced
            // copy is shown locally and nothing is uploaded.
            Uri selectedImage = data.getData();
            if (!startCrop(selectedImage)) {
                Bitmap hostImage = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes every eighth pixel in each direction. For example, a 4000x3000 image
                    // becomes 500x375, or 1/64 of the pixels.
                    options.inSampleSize = 8;
                    // The stream is closed in the finally block. A missing file leaves hostImage
                    // null, and setProfileImage then ignores it.
                    InputStream stream = getActivity().getContentResolver().openInputStream(selectedImage);
                    try {
                        hostImage = BitmapFactory.decodeStream(stream, null, options);
                    } finally {
                        FileHelper.closeQuietly(stream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                setProfileImage(hostImage);
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            // With return-data set, the cropped bitmap comes back in the data extra. Without it
            // there is nothing to save or show.
            Bitmap thePic = extras == null ? null : (Bitmap) extras.getParcelable("data");
            if (thePic == null) {
                return;
            }

            // The saved path is stored in start preferences so onActivityCreated can show the
            // picture on the next visit.
            final String path = FileHelper.saveBitmapAsPng(thePic, "user_file_pic.jpg");
            if (path != null) {
                prefsEditor.putString("user_profile_pic_path", path);
                prefsEditor.commit();

                // The upload runs off the main thread. onPostExecute runs on it, stores the
                // returned key in imageUrl and saves the profile so the key is sent as the request
                // secret. A null result skips the save.
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        ChatMessageItem chatMessageItem = new ChatMessageItem("image/jpg");
                        return (String) KandyApplication.getInstance().getImManager().uploadFile(chatMessageItem, new File(path));
                    }

                    @Override
                    protected void onPostExecute(@Nullable String result) {
                        imageUrl = result;
                        super.onPostExecute(result);
                        if (imageUrl != null) {
                            saveProfile();
                        }
                    }
                };
                task.execute();
            }

            // The cropped picture is shown at once, before the upload or save finishes and even if
            // the file could not be saved.
            setProfileImage(thePic);
        }
    }

    /**
     * Returns a URI to the same named temp file each call, so the camera output and the crop input
     * match. It returns null if the file cannot be made.
     */
    static Uri getImageTempUri() {
        File tempFile = FileHelper.createMediaFileByExtension(FileHelper.FolderType.PROFILE, "photo_temp_capture", FileHelper.FileExtensionType.jpg);
        if (tempFile == null) {
            LogManager.logger.w("MyProfileFragment:getImageTempUri failed to get temp file");
            return null;
        } else {
            return Uri.fromFile(tempFile);
        }
    }

    /**
     * Ignores null so a failed decode leaves the current picture in place.
     */
    private void setProfileImage(@Nullable Bitmap photo) {
        if (photo != null) {
            profileImageView.setImageBitmap(photo);
        }
    }

    /**
     * Returns true once the chooser is launched, with the result coming back as request code 3. It
     * returns false only when no activity handles the intent, after a toast.
     */
    private boolean startCrop(Uri picUri) {
        boolean result = false;
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            cropIntent.putExtra("output", true);
            //indicate output X and Y dimensions
            int bitmapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            cropIntent.putExtra("outputX", bitmapSize);
            cropIntent.putExtra("outputY", bitmapSize);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(Intent.createChooser(cropIntent, "Complete action using"), 3);
            result = true;
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            //display an error message
            Toast toast = Toast.makeText(getActivity(), "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
            toast.show();
        }
        return result;
    }

    @Override
    public void onPause() {
        // The spinner is dismissed here because it is not cancelable and a pending callback may
        // never run once the screen is left.
        isResumed = false;
        KandyApplication.getInstance().getCommConnection().removeListener(this);
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reloading on every resume refreshes the views after returning from the admin or device
        // fragments.
        KandyApplication.getInstance().getCommConnection().addListener(this);

        isResumed = true;
        loadProfile();
        super.onResume();
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onNativeContactsUpdated(HashMap<Long, GsmContact> added) {

    }

    @Override
    public void onFavoritesTableUpdated() {

    }

    @Override
    public void onEventsTableUpdated(HashMap<Long, GsmContact> updated) {

    }

    @Override
    public void onBuddyChanged(ArrayList<Buddy> changed) {

    }

    @Override
    public void onBuddyAdded(ArrayList<Buddy> added) {

    }

    @Override
    public void onBlockedContactsUpdated() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the camera permission request from the image dialog. A fresh temp URI and the
        // same code 1 are passed on to continue taking the photo.
        if(requestCode==1){
                ActivityIntentHelper.handlePermissionResult(getActivity() , permissions , grantResults , getImageTempUri() , 1);
        }
    }
}
