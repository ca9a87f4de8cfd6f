/*
 * Runs the user profile menu screen: a collapsing app bar with the profile photo above a list
 * whose rows onActivityCreated assembles from feature flags and whose nested item classes bind
 * them through ItemAdapter. One fragment serves a view state and an edit state, chosen by the
 * EDIT_MODE extra of the host activity's intent. Edit starts UserInfoActivity in the edit state,
 * and its Done or Cancel sends a photo status and Uri back through handleActivityResult. A picked
 * or captured photo is first decoded on the application's background handler into the default
 * profile photo file and only previewed. Uploading or removing it happens only when a
 * request-code-4 result with result code 5 reaches handleActivityResult. photoUri, photoStatus and
 * pendingTask are the state shared by these steps, and SDK callbacks return to the UI thread
 * through runOnUi or runOnUiThread before touching views.
 */
package com.talsatix.ui.topbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.MessageProgressCallback;
import com.talsatix.AndroidApplication;
import com.talsatix.GroupManager;
import com.talsatix.GroupRecord;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.comm.subscription.PurchasedPackage;
import com.talsatix.comm.subscription.PurchasedPackages;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dto.DidDTO;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.FileHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.sticker.ChatStickersHelper;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.ui.list.ItemAdapter;
import com.talsatix.ui.list.ListItem;
import com.talsatix.ui.list.ViewType;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.talsatix.util.image.cache.ImageCache;
import com.tortanor.ui.AboutActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.MessageSettingsActivity;
import com.tortanor.ui.MyProfileActivity;
import com.tortanor.ui.UserInfoActivity;
import com.tortanor.ui.WebViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Most members use getActivity() without a null check: onCreateView, onOptionsItemSelected,
 * handleActivityResult and removeProfileImage among them. The fragment must therefore be attached
 * whenever they run.
 */
public class UserMenuFragment extends Fragment {

    /**
     * Resource id that anchors the RelativeLayout ABOVE rule in the placeholder avatar layout;
     * HeaderListItem binds its edit icon under the same id.
     */
    private final int editItemId = R.id.menu_item_edit;
    private View progressWheel;
    private TextView progressMessage;
    private View changeImageIcon;
    /**
     * Set through setCallbacks. Only the Exit row reads it, so it must be set before that row can
     * be tapped.
     */
    FragmentCallbacks callbacks;
    /**
     * Mirrors the EDIT_MODE extra of the host intent and is re-read in onCreateView and
     * handleActivityResult. It gates the photo chooser on mainIcon, the change-image icon and
     * which toolbar actions onPrepareOptionsMenu shows.
     */
    private boolean editMode;
    /**
     * Kept apart from the view so updateProgressVisibility can apply it again in onCreateView
     * after the view is rebuilt. Every write goes through the synchronized show and hide methods.
     */
    private boolean progressVisible = false;
    ImageView mainIcon;
    ItemAdapter adapter;
    private ListView listView;
    /**
     * Current photo location. getProfileImageUri fills it lazily, a pick or capture replaces it
     * with the staged file, and a successful refreshProfile replaces it with the fetched Uri.
     */
    Uri photoUri;
    /**
     * Starts at 7. A pick or capture result sets 8 and removePhoto sets 9. Done copies the value
     * into PROFILE_PHOTO_STATUS_KEY, and handleActivityResult treats any value other than 8 or 9
     * as no change.
     */
    int photoStatus = 7;
    @NonNull
    ArrayList<com.ixroto.kandy.api.services.j.WebSessionInfo> items = new ArrayList<>();
    /**
     * The one photo-decode Runnable waiting on the background handler. It is held so that a newer
     * result or onDestroyView can remove it before it runs.
     */
    @Nullable
    private Runnable pendingTask;

    /**
     * Changes a view, so it must run on the UI thread. Callers off that thread wrap showProgress
     * and hideProgress in runOnUiThread. GONE takes the overlay out of the layout instead of only
     * hiding it, and progressWheel must already be assigned by onCreateView.
     */
    final synchronized void updateProgressVisibility() {
        if (progressVisible) {
            progressWheel.setVisibility(View.VISIBLE);
        } else {
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Show and hide only flip the flag and apply it again; both lock the fragment, so the flag and
     * the visibility change together.
     */
    final synchronized void showProgress() {
        progressVisible = true;
        updateProgressVisibility();
    }

    final synchronized void hideProgress() {
        progressVisible = false;
        updateProgressVisibility();
    }

    /**
     * Fills the updating_profile_progress_placeholder resource with statusCode through
     * String.format. Before onCreateView assigns progressMessage the call does nothing.
     * saveImage's upload callback calls it with each progress value.
     */
    public final void setUpdatingProgress(int statusCode) {
        if (progressMessage != null) {
            String placeholder = KandyApplication.getInstance().getStringResource(R.string.updating_profile_progress_placeholder);
            progressMessage.setText(String.format(placeholder, statusCode));
        }
    }

    /**
     * Decoding with inJustDecodeBounds reads only the image size, without allocating pixels. That
     * size decides between the placeholder avatar and a full decode on an AsyncTask.
     */
    private void updateProfileImage(final Uri uri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        // The image counts as invalid only when both dimensions are non-positive. Any path
        // BitmapFactory cannot read as an image leaves both sizes unset and so gets the
        // placeholder.
        final boolean invalidImage = options.outHeight <= 0 && options.outWidth <= 0;

        if (TextUtils.isEmpty(uri.toString()) || (invalidImage)) {
            // Posted to the UI thread because this method is also reached from the background
            // handler through saveImage. The placeholder gets the round background, sits above the
            // edit item and is centred without scaling up.
            runOnUi(() -> {
                Drawable backgroundDrawable = KandyApplication.getInstance().getAppContext().getResources().getDrawable(R.drawable.profile_image_bg);
                UiHelper.setViewBackground(mainIcon, backgroundDrawable);

                final RelativeLayout.LayoutParams mainIconLp = (RelativeLayout.LayoutParams) mainIcon.getLayoutParams();
                mainIconLp.addRule(RelativeLayout.ABOVE, editItemId);
                mainIcon.setImageResource(R.drawable.avatar_profile_picture);
                mainIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mainIcon.setLayoutParams(mainIconLp);
            });
        } else
            new DefaultPhotoUpdateTask(getContext(), new PhotoUpdatedListener() {
                @Override
                public final void onPhotoUpdated(Bitmap bitmap) {
                    // The bitmap may be null when decoding failed. It goes to AvatarUpdater on the
                    // UI thread, and runOnUi drops it if the fragment was detached meanwhile.
                    UserMenuFragment.this.runOnUi(new AvatarUpdater(UserMenuFragment.this, bitmap));
                }
            }).execute(new Uri[]{uri});
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.user_menu, viewGroup, false);
        // Without an intent or without the EDIT_MODE extra, the fragment stays in view mode.
        final Intent launchIntent = getActivity().getIntent();
        if (launchIntent != null) {
            editMode = launchIntent.getBooleanExtra("EDIT_MODE", false);
        }

        final AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.user_menu_app_bar_layout);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                appBarLayout.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Fades the avatar as the bar collapses. With a total scroll range of 300
                        // and an offset of -150, alpha is 1 - 150/300 = 0.5. At -300 it reaches 0,
                        // and the branch below paints the toolbar in the brand colour and shows
                        // the title.
                        mainIcon.setAlpha(1 - (Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange())));
                        if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                            toolbar.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.brand_main_color));
                            toolbar.setTitle(R.string.my_profile_title);
                        } else {
                            toolbar.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.transparent));
                            toolbar.setTitle("");
                        }
                    }
                });
            }
        });
        // mainIcon must be found before updateProfileImage runs, because both its placeholder
        // branch and its AvatarUpdater path use it.
        listView = (ListView) view.findViewById(R.id.menu_list);
        mainIcon = (ImageView) view.findViewById(R.id.menu_item_main_icon);
        // The first call to getProfileImageUri resolves and caches the profile's own photo
        // location.
        updateProfileImage(getProfileImageUri());
        changeImageIcon = view.findViewById(R.id.user_menu_change_image_icon);
        progressWheel = view.findViewById(R.id.profile_update_progress_wheel);
        progressMessage = ((TextView) view.findViewById(R.id.progress_message));
        view.findViewById(editItemId);
        mainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (editMode) {
                    boolean noConnection;
                    if (!KandyApplication.getInstance().getConnectionManager().isConnected()) {
                        // Checked on every tap, before the dialog is built, so no option can start
                        // a photo change while offline.
                        DialogHelper.showMessageDialog((Context) getActivity(), KandyApplication.getInstance().getStringResource(R.string.app_name), KandyApplication.getInstance().getStringResource(R.string.no_internet_connection_can_not_update_profile));
                        noConnection = true;
                    } else {
                        noConnection = false;
                    }
                    if (noConnection) {
                        LogManager.warn("UserMenuFragment" + "changeName: no internet connection");
                        return;
                    }
                    final String chooseFromLibraryName = getString(R.string.choose_photo_from_library);
                    final String takePhotoName = getString(R.string.take_photo);
                    final String removePhotoName = getString(R.string.remove_photo);

                    final String[] finalItems;
                    // Remove photo is offered only while the user_profile_photo preference holds a
                    // non-empty value; saveImage writes that value after an upload.
                    if (!TextUtils.isEmpty(KandyApplication.getInstance().getStartPreferences().getString("user_profile_photo", null))) {
                        finalItems = new String[]{chooseFromLibraryName, takePhotoName, removePhotoName};
                    } else {
                        finalItems = new String[]{chooseFromLibraryName, takePhotoName};
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.change_profile_image_title);
                    builder.setItems(finalItems, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // The choice is matched by label text rather than by index, because
                            // the list has two or three entries depending on whether a photo
                            // exists.
                            String chosenItem = finalItems[which];

                            if (chosenItem.equals(takePhotoName)) {
                                // Capture needs both storage and camera permission. The
                                // ACTION_IMAGE_CAPTURE result goes to the activity with request
                                // code 2, and handleActivityResult decodes it.
                                if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && PermissionUtils.hasPermission("android.permission.CAMERA")) {
                                    getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2);
                                } else {
                                    // Requested through the fragment, so
                                    // onRequestPermissionsResult here receives code 5557. Granting
                                    // there refreshes the profile but does not open the camera.
                                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 5557);
                                }
                            } else if (chosenItem.equals(chooseFromLibraryName)) {
                                if (PermissionUtils.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                                    // pickImage gets the activity and request code 1;
                                    // handleActivityResult accepts code 1, like code 2, only with
                                    // RESULT_OK.
                                    ActivityIntentHelper.pickImage(getActivity(), 1);
                                } else {
                                    // Request code 1 is reused for the permission request, and
                                    // onRequestPermissionsResult opens the picker once every
                                    // permission is granted.
                                    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                                }
                            } else if (chosenItem.equals(removePhotoName)) {
                                // removePhoto only clears the preview and marks status 9; the
                                // server request waits for Done.
                                removePhoto();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Needs changeImageIcon, assigned above, and editMode, already read from the intent.
        updateChangeIconVisibility();
        progressMessage.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        progressWheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Consumes all touches so they don't reach the views below the progress overlay.
                return true;
            }
        });

        // Applies progressVisible again, so an upload still running when the view is recreated
        // keeps its overlay.
        updateProgressVisibility();

        return view;
    }

    private void updateChangeIconVisibility() {
        if (editMode) {
            changeImageIcon.setVisibility(View.VISIBLE);
        } else {
            changeImageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, @NonNull final MenuInflater menuInflater) {
        // The menu must be inflated here for onPrepareOptionsMenu to find the edit, done and
        // cancel items by id.
        menuInflater.inflate(R.menu.user_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Runs after each invalidateOptionsMenu. View mode shows only Edit; edit mode shows Done
        // and Cancel.
        final MenuItem editItem;
        editItem = menu.findItem(R.id.action_edit);
        final MenuItem doneItem = menu.findItem(R.id.action_done);
        final MenuItem cancelItem = menu.findItem(R.id.action_cancel);
        LogManager.debug("UserMenuFragment" + ": onPrepareOptionsMenu: Editable mode: " + editMode);
        if (editMode) {
            editItem.setVisible(false);
            cancelItem.setVisible(true);
            doneItem.setVisible(true);
        } else {
            editItem.setVisible(true);
            cancelItem.setVisible(false);
            doneItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            LogManager.debug("UserMenuFragment" + ": onOptionsItemSelected: Edit action is selected.");
            // Setting editMode below also enables the photo chooser on this instance until
            // handleActivityResult re-reads EDIT_MODE from the intent. The item is hidden at once,
            // and onPrepareOptionsMenu shows it again on a later invalidate once editMode is
            // false.
            item.setVisible(false);
            editMode = true;
            final Intent myProfileIntent = new Intent(getActivity(), UserInfoActivity.class);
            myProfileIntent.putExtra("EDIT_MODE", true);
            // Started through the activity with request code 4, so the result goes to the
            // activity; handleActivityResult then acts on it under code 4.
            getActivity().startActivityForResult(myProfileIntent, 4);
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            LogManager.debug("UserMenuFragment" + ": onOptionsItemSelected: Done action is selected.");
            editMode = false;
            final Intent myProfileIntent = new Intent();
            // Only statuses 8 and 9 put a Uri extra; status 7 sends just the status, which the
            // reader ignores.
            switch (photoStatus) {
                case 8:
                    photoUri = null; // a pick left it on the staged file, not the profile's own photo
                    // Copies the staged file written by getPhotoUriFromIntent over the profile
                    // photo file, then deletes the staged copy. Because photoUri was cleared,
                    // getProfileImageUri resolves ProfileManager's location again and stores it
                    // back into photoUri, which the next line then reads.
                    FileHelper.copyFile(new File(ProfileManager.getDefaultProfilePhotoUri().getPath()), new File(getProfileImageUri().getPath()));
                    FileHelper.deleteFile(ProfileManager.getDefaultProfilePhotoFile());
                    // Sent as a String. The receiving handleActivityResult parses it with
                    // Uri.parse and uploads it through saveImage with fromServer false.
                    myProfileIntent.putExtra("PROFILE_PHOTO_URI_KEY", photoUri.toString());
                    break;
                case 9:
                    // For status 8 the value under this key is a String, but here it is a Uri. The
                    // reader only parses the key for status 8; for status 9 it calls
                    // removeProfileImage without reading it.
                    myProfileIntent.putExtra("PROFILE_PHOTO_URI_KEY", Uri.EMPTY);
                    break;
                default:
                    break;
            }
            // Written for every status, so 7 reaches the reader as the same value it uses as its
            // own default.
            myProfileIntent.putExtra("PROFILE_PHOTO_STATUS_KEY", photoStatus);

            final Activity activity = getActivity();
            final Intent intent = activity.getIntent();
            // Clears the flag on the activity's own intent, which onCreateView and
            // handleActivityResult read.
            intent.putExtra("EDIT_MODE", false);
            // Result code 5 is what handleActivityResult checks before it reads the photo extras.
            activity.setResult(5, myProfileIntent);
            activity.finish();
            return true;
        } else if (item.getItemId() == R.id.action_cancel) {
            LogManager.debug("UserMenuFragment" + ": onOptionsItemSelected: Cancel action is selected.");
            editMode = false;
            final Activity activity = getActivity();
            final Intent intent = activity.getIntent();
            intent.putExtra("EDIT_MODE", false);
            // Result code 6 carries no data; under request code 4 the reader only refreshes its
            // menu.
            activity.setResult(6);
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        // Builds the list once the activity exists. Each feature flag adds its rows in the order
        // of these blocks, so moving a block moves its rows on screen. appContext is captured once
        // for the click handlers that open settings and About.
        super.onActivityCreated(bundle);
        FeatureConfig.getBoolean("featureEnable_fringoutCall");
        FeatureConfig.getBoolean("featureShow_fringIn");
        FeatureConfig.getBoolean("featureShow_myAccount");
        FeatureConfig.getBoolean("featureEnable_calls");
        final boolean isPackagesEnabled = FeatureConfig.getBoolean("featureEnable_packages");
        FeatureConfig.getBoolean("featureEnable_account");

        final Context appContext = getActivity().getApplicationContext();
        final List<ListItem> menuItems = new ArrayList<>();

        // Created before the flag check; it joins the list only when user_menu_show_profile_image
        // is set, and its edit action opens MyProfileActivity.
        final HeaderListItem headerListItem = new HeaderListItem(new HeaderListItem.EditClickListener() {
            @Override
            public final void onEdit(final String userProfileName) {
                // The name is edited on the profile screen.
                startActivity(new Intent(getActivity(), MyProfileActivity.class));
            }
        });

        if (FeatureConfig.getBoolean("user_menu_show_profile_image")) {
            menuItems.add(headerListItem);
        }
        if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            // A user_type of MANAGED hides this sub-header and the boost row. A missing preference
            // defaults to the empty string and counts as not managed.
            final boolean isMott = KandyApplication.getInstance().getStartPreferences().getString("user_type", "").equals("MANAGED");
            LogManager.debug("UserMenuFragment" + "createAdapter isMott = " + isMott);
            if (!isMott) {
                menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_telekom_user));
                final String title = getString(R.string.user_profile_menu_item_get_boost_title);
                final int telekomTitleColor = KandyApplication.getInstance().getColor(R.color.brand_main_color);
                if (!isMott) {
                    // Its click listener does nothing; the row only shows the title, in the brand
                    // colour set below, and the description.
                    ActionListItem actionListItem = new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_6, title, getString(R.string.user_profile_menu_item_get_boost_desc), new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                        }
                    });
                    actionListItem.setTitleColor(telekomTitleColor);
                    addMenuItem(menuItems, actionListItem);
                }
            }
        }

        if (isPackagesEnabled) {
            // Package rows come from the USER_PACKAGES preference, as addPackageItems describes.
            addPackageItems(menuItems);
        }

        if (FeatureConfig.getBoolean("profileScreen_showAcceptFamilyCalls")) {
            menuItems.add(new HomeNumberListItem());
        }

        if (FeatureConfig.getBoolean("feature_show_own_numbers_with_dids_in_user_profile")) {
            // The default DID gets a fixed label and no click listener, and showExpandIcon false
            // keeps its expand icon hidden.
            final DidDTO given = CommLookup.createDefaultDid();
            given.label = getString(R.string.user_profile_menu_item_user_number_description_label);
            final OwnNumberListItem ownNumberListItem = new OwnNumberListItem(given, false, null);

            // With featureEnable_show_only_did_number the default number row is left out, though
            // it is still built and its divider may still be set below.
            if (!FeatureConfig.getBoolean("featureEnable_show_only_did_number")) {
                menuItems.add(ownNumberListItem);
            }

            if (FeatureConfig.getBoolean("featureEnable_multiple_DID")) {
                // Holds only ACTIVE and NONE numbers, in a mutable list so the buy row can be
                // appended.
                final List<ListItem> dids = buildDidList();
                if (FeatureConfig.getBoolean("feature_show_buy_did_item")) {
                    ownNumberListItem.showDivider = true;

                    final OwnNumberListItem buyNumberItem;
                    // With no numbers, the buy row is the long form with an explanatory text and a
                    // text action; otherwise it is the compact form with an icon. Both forms open
                    // the product_page URL.
                    if (dids.isEmpty()) {
                        final String appName = getString(R.string.app_name);
                        buyNumberItem = new OwnNumberListItem(getString(R.string.no_fringer_number_yet_did, appName), getString(R.string.user_profile_list_item_check_portal_for_did_label), new View.OnClickListener() {
                            @Override
                            public final void onClick(final View view) {
                                openWebView(getResolvedString("product_page"));
                            }
                        });
                    } else
                        buyNumberItem = new OwnNumberListItem(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View view) {
                                openWebView(getResolvedString("product_page"));
                            }
                        });

                    dids.add(buyNumberItem);
                } else if (!dids.isEmpty()) {
                    ownNumberListItem.showDivider = true;
                }
                // The numbers, plus the buy row when enabled, follow the default number row.
                menuItems.addAll(dids);
            }
        }

        // An empty url_user_portal hides the whole portal section.
        if (!FeatureConfig.getString("url_user_portal").isEmpty()) {
            menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_connect_to_portal));
            addMenuItem(menuItems, new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_6, getString(R.string.user_profile_menu_item_connect_to_user_portal), new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    openWebView(getResolvedString("url_user_portal"));
                }
            }));
        }

        if (FeatureConfig.getBoolean("feature_show_collaboration_in_my_profile")) {
            menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_collaboration));
            // The trailing byte selects the constructor that creates the row disabled.
            // enableCollaborationItems turns it on when onResume's token listener fires.
            menuItems.add(new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_7, getString(R.string.user_profile_menu_item_view_details), new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    startActivity(new Intent(getActivity(), com.talsatix.ui.CollaborationsActivity.class));
                }
            }, (byte) 0));
        }

        // Both sections here have click listeners that do nothing; isMott is computed and logged
        // but does not change them.
        if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            final boolean isMott = KandyApplication.getInstance().getStartPreferences().getString("user_type", "").equals("MANAGED");
            LogManager.debug("UserMenuFragment" + "createAdapter isMott = " + isMott);

            menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_my_open_space));
            menuItems.add(new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_4, getString(R.string.user_profile_menu_item_my_open_space_title), getString(R.string.user_profile_menu_item_my_open_space_desc), new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                }
            }));
            menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_more));
            menuItems.add(new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_5, getString(R.string.user_profile_menu_item_give_feed_back_title), getString(R.string.user_profile_menu_item_give_feed_back_desc), new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                }
            }));
        }

        FeatureConfig.getBoolean("feature_enable_extended_packages_list");

        if (FeatureConfig.getBoolean("feature_show_credits_in_settings")) {
            // Shows the billing_current_credit_balance preference, read each time the row is
            // bound.
            menuItems.add(new CreditsListItem());
        }

        if (FeatureConfig.getBoolean("user_menu_show_brand_number")) {
            // The brand number is read once here, so a later change to USER_VIRTUAL_PHONE_NUMBER
            // shows only after the list is rebuilt. With a null listener the row is bound
            // disabled.
            final String accountServerMainNumber = KandyApplication.getInstance().getStartPreferences().getString("USER_VIRTUAL_PHONE_NUMBER", "");
            SimpleListItem brandNumberItem = new SimpleListItem(accountServerMainNumber, R.drawable.menu_brand_number_selector, null);

            if (FeatureConfig.getBoolean("user_menu_share_brand_number")) {
                // The sharing variant adds a share icon and label, and sends the number as plain
                // text through the system chooser.
                brandNumberItem = new SimpleListItem(accountServerMainNumber, R.drawable.menu_brand_number_selector, R.drawable.menu_share, R.string.share, new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, accountServerMainNumber);
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                });
            }
            menuItems.add(new TitleListItem(R.string.more_user_brand_number));
            menuItems.add(brandNumberItem);
        }

        if (FeatureConfig.getBoolean("user_menu_show_device_name")) {
            // Its text is re-read from the device_name preference on each bind, so
            // updateDeviceNameOnServer only has to notify the adapter.
            final DeviceNameListItem deviceNameListItem = new DeviceNameListItem(getDeviceName(), "device_name", new OnDeviceNameEditClickListener());
            menuItems.add(new TitleListItem(R.string.more_user_device_name));
            menuItems.add(deviceNameListItem);
        }

        // The extras sub-header appears when either of the two sections it heads will appear.
        if (FeatureConfig.getBoolean("feature_show_credits_and_plans") || FeatureConfig.getBoolean("feature_enable_stickers")) {
            menuItems.add(new SubHeaderListItem(R.string.more_my_account_extra));
        }

        if (FeatureConfig.getBoolean("feature_show_credits_and_plans")) {
            String creditsPlansMenuTitle = getString(R.string.more_credits_and_plans);
            menuItems.add(new SimpleListItem(creditsPlansMenuTitle, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                }
            }));
        }

        if (FeatureConfig.getBoolean("feature_show_more_setting_in_profile_screen")) {
            menuItems.add(new SimpleListItem(getString(R.string.more_settings), R.drawable.menu_settings_selector, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    openMoreSettings(appContext);
                }
            }));
        }
        if (FeatureConfig.getBoolean("featureShow_message_settings_in_user_menu_section")) {
            menuItems.add(new SimpleListItem(getString(R.string.more_setting_messages), R.drawable.menu_messages_settings_selector, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    openMessageSettings(appContext);
                }
            }));
        }

        if (FeatureConfig.getBoolean("feature_enable_stickers")) {
            final String stickersTitle = getString(R.string.sticker_store);
            menuItems.add(new SimpleListItem(stickersTitle, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The sticker market needs storage permission. Without it, the permission is
                    // requested with code 8008 and onRequestPermissionsResult tries again.
                    if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        ChatStickersHelper.openMarket(getActivity());
                    } else {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8008);
                    }
                }
            }));
        }

        if (FeatureConfig.getBoolean("feature_show_about_in_profile_screen")) {
            // The title depends on whether MainSettingsActivity's info screen holds only About.
            final SimpleListItem simpleListItem = new SimpleListItem(getString(!MainSettingsActivity.isInfoContainOnlyAboutScreen() ? R.string.more_info : R.string.more_info_about), R.drawable.menu_info_selector, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    openAbout(appContext);
                }
            });
            menuItems.add(simpleListItem);
        }

        if (FeatureConfig.getBoolean("featureEnable_locationService")) {
            menuItems.add(new SubHeaderListItem(R.string.user_profile_sub_header_menu_item_locations));
            // The quick-location row works only when the host is UserInfoActivity, because
            // OnQuickLocationClickListener casts the activity to it.
            menuItems.add(new ActionListItem(ActionListItem.ItemStyle.STYLE_2, MenuItemKind.KIND_4, getString(R.string.contact_quick_location), new OnQuickLocationClickListener()));
        }

        if (FeatureConfig.getBoolean("featureShow_exit_in_user_menu")) {
            final String exitTitle = getString(R.string.menu_exit);
            menuItems.add(new SimpleListItem(exitTitle, R.drawable.menu_exit_selector, new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Needs setCallbacks to have been called; the host shows the exit dialog.
                    callbacks.showExitDialog();
                }
            }));
        }

        // The view type count has to cover every RowType, because ItemAdapter is told there are
        // exactly RowType.values().length types. A new row type needs an enum constant. The rows
        // are inflated with the activity, whose AppCompat theme their views need.
        adapter = new ItemAdapter(getActivity(), menuItems, RowType.values().length);
        listView.setAdapter(adapter);

        // Runs after the adapter exists, because its profile callback refreshes the adapter. It
        // also starts fetching the profile image for the current photo Uri.
        refreshProfile();
    }

    @Override
    public void onResume() {
        // Both requests below are made on every resume, and only while the activity exists and is
        // not finishing.
        LogManager.debug("UserMenuFragment" + ":onResume called!");

        if (getActivity() != null && !getActivity().isFinishing() && FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            try {
                final MenuActionListener methodCallback = new MenuActionListener() {
                    @Override
                    public final void onAuthenticationTokenReceived(@NonNull final String token) {
                        // A received token enables the collaboration rows on the UI thread; the
                        // start and failure callbacks do nothing.
                        runOnUi(() -> enableCollaborationItems());
                    }

                    @Override
                    public final void onAuthenticationStarted() {
                    }

                    @Override
                    public final void onAuthenticationFailed() {
                    }
                };
                // The token receiver is reached by reflection. The class is looked up by name, and
                // its setListener, which must take exactly a MenuActionListener, is invoked on the
                // application's facade receiver. Any of the four reflection failures is only
                // logged, and the collaboration rows stay disabled.
                final Class<?> clazz = Class.forName("com.immmr.facade.oauth.TokenBroadcastReceiver");

                LogManager.debug("UserMenuFragment" + "updateSections getDeclaredMethod \"setListener\"");
                final Method method = clazz.getDeclaredMethod("setListener", MenuActionListener.class);
                final BroadcastReceiver receiver = KandyApplication.getInstance().getFacadeBroadcastReceiver();

                LogManager.debug("UserMenuFragment" + "updateSections invoke \"setListener\"");
                method.invoke(receiver, methodCallback);

                final Intent intent = new Intent();
                // The broadcast action equals the receiver class name, and isWebView false goes
                // with it.
                intent.setAction("com.immmr.facade.oauth.TokenBroadcastReceiver");
                intent.putExtra("isWebView", false);
                KandyApplication.getInstance().getAppContext().sendBroadcast(intent);
                LogManager.debug("UserMenuFragment" + "updateSections Intent is broadcasted to facadeBroadcastReceiver");
            } catch (final ClassNotFoundException e) {
                LogManager.debug("UserMenuFragment" + ":updateSections ClassNotFoundException " + e);
            } catch (final IllegalAccessException e) {
                LogManager.debug("UserMenuFragment" + ":updateSections IllegalAccessException " + e);
            } catch (final InvocationTargetException e) {
                LogManager.debug("UserMenuFragment" + ":updateSections InvocationTargetException " + e);
            } catch (final NoSuchMethodException e) {
                LogManager.debug("UserMenuFragment" + ":updateSections NoSuchMethodException " + e);
            }
        }

        if (this.getActivity() != null && !this.getActivity().isFinishing() && FeatureConfig.getBoolean("featureEnable_send_and_get_device_name_from_server")) {
            // The profile override only binds the rows again, so the device name row re-reads its
            // preference; the override taking a code and error text ignores the failure.
            KandySdk.getServices().getProfile().a(new com.ixroto.kandy.api.services.j.ProfileResultCallback() {
                @Override
                public final void a(@NonNull final com.ixroto.kandy.api.services.j.g profile) {
                    runOnUi(() -> adapter.notifyDataSetChanged());
                }

                @Override
                public final void a(final int code, final String error) {
                }
            });
        }

        super.onResume();
    }

    public final boolean handleActivityResult(final int requestCode, final int resultCode, @Nullable final Intent intent) {

        final Intent launchIntent = getActivity().getIntent();
        // EDIT_MODE is re-read before any branch, so editMode matches the intent even after Done
        // or Cancel changed it.
        if (launchIntent != null) {
            editMode = launchIntent.getBooleanExtra("EDIT_MODE", false);
        }

        boolean dataHandled = false;
        // Codes 1 and 2 need RESULT_OK (-1). A cancelled picker or camera is ignored and keeps the
        // current status.
        if ((1 == requestCode || 2 == requestCode) && -1 == resultCode) {
            // A newer result replaces any decode still waiting on the background handler, so only
            // the last pick is saved.
            cancelPendingTask();
            pendingTask = () -> {
                // A null intent makes the task do nothing. photoStatus still becomes 8 below,
                // because it is set when the task is posted, not when it runs.
                if (intent == null) {
                    return;
                }
                final Uri targetUri = UserMenuFragment.this.getPhotoUriFromIntent(intent);
                photoUri = targetUri;
                // true skips the upload, so this only previews the staged file. The upload happens
                // after Done, through request code 4.
                UserMenuFragment.this.saveImage(targetUri, true);
            };
            postToMainThread(pendingTask);
            photoStatus = 8;
            dataHandled = true;
        }
        // Code 3 is accepted with any result code as long as data came back, and runs the same
        // decode as codes 1 and 2.
        if (3 == requestCode && null != intent) {
            cancelPendingTask();
            pendingTask = () -> {
                final Uri targetUri = UserMenuFragment.this.getPhotoUriFromIntent(intent);
                photoUri = targetUri;
                UserMenuFragment.this.saveImage(targetUri, true);
            };
            postToMainThread(pendingTask);
            photoStatus = 8;
            dataHandled = true;
        }
        if (4 == requestCode) {
            // Only result code 5 carries photo extras, and intent must then be non-null. With code
            // 6 only the menu is refreshed.
            if (5 == resultCode) {
                // A missing status reads as 7, the no-change value.
                final int newPhotoStatus = intent.getIntExtra("PROFILE_PHOTO_STATUS_KEY", 7);
                switch (newPhotoStatus) {
                    case 8:
                        // Done put this extra as a String for status 8, so getStringExtra finds
                        // it. The extra must be present, because Uri.parse does not accept null.
                        final Uri newParse = Uri.parse(intent.getStringExtra("PROFILE_PHOTO_URI_KEY"));
                        // false makes saveImage store the bitmap in the shared config and upload
                        // the file.
                        saveImage(newParse, false);
                        break;
                    case 9:
                        // Status 9 sends the removal request; the Uri extra is not read.
                        removeProfileImage();
                        break;
                    default:
                        break;
                }
            }
            // Every result under code 4, Cancel included, ends with the menu rebuilt from the
            // re-read editMode and a true return.
            getActivity().invalidateOptionsMenu();
        } else {
            return dataHandled;
        }
        return true;
    }

    /**
     * Selects both the layout and the binding of a PackageListItem; getLayoutId maps each constant
     * to one layout.
     */
    public enum PackageDisplayMode {
        SIMPLE,
        EXTENDED_AUTO_REFILL,
        EXTENDED_NO_AUTO_REFILL,
        EXTENDED_GET_PACKAGE,
        EXTENDED_NO_PACKAGES
    }

    /**
     * One constant per row view type, and ItemAdapter receives RowType.values().length as the type
     * count. Different row classes can share a constant: titles, credits and the home number all
     * report TITLE.
     */
    private enum RowType implements ViewType {
        HEADER,
        ITEM,
        CREDITS,
        TITLE,
        PACKAGE,
        OWN_NUMBER,
        SUB_HEADER;

        @Override
        public final int uniqueId() {
            // The ordinal serves as the id, so reordering constants changes the ids but keeps them
            // in the 0 to count-1 range the adapter is given.
            return ordinal();
        }
    }

    private Uri getPhotoUriFromIntent(@NonNull final Intent intent) {
        // Runs on the background handler. If the picked image decodes with its orientation
        // applied, it is written as JPEG to the staged default profile photo and that Uri is
        // returned. If decoding returns null or throws IOException, the intent's own data Uri
        // comes back unchanged. A gallery Uri that decodes thus becomes the staged file Uri, and
        // one that fails stays the gallery Uri.
        Uri targetUri;
        targetUri = ProfileManager.getDefaultProfilePhotoUri();
        Bitmap bitmap = null;
        try {
            bitmap = ImageDownloader.decodeOrientedBitmap(getActivity(), intent.getData());
        } catch (final IOException e) {
            LogManager.debug("UserMenuFragment" + ":saveImage IOException " + e);
        }
        if (null != bitmap) {
            FileHelper.saveBitmapAsJpeg(bitmap, targetUri.getPath());
        } else {
            targetUri = intent.getData();
        }
        return targetUri;
    }

    public static String getResolvedString(final String key) {
        // Fills a %s placeholder in the config string with the local part of the user_id
        // preference. For a config value "portal/%s" and a user_id of "name@realm", split gives
        // "name" and the result is "portal/name". Without %s, without a stored id, or with no @ in
        // the id, the config value is returned unchanged, placeholder included.
        final String domain = KandyApplication.getInstance().getStartPreferences().getString("user_id", null);
        String url = FeatureConfig.getString(key);
        if (url.contains("%s") && domain != null && domain.contains("@")) {
            url = String.format(url, domain.split("@")[0]);
        }
        return url;
    }

    private static void postToMainThread(final Runnable runnable) {
        // Posts to the application's background handler, so the Runnable runs on that handler's
        // thread and must not touch views directly. cancelPendingTask removes it from the same
        // handler.
        KandyApplication.getInstance().getBackgroundHandler().post(runnable);
    }

    public final void runOnUi(final Runnable runnable) {
        // With no attached activity the Runnable is dropped silently, not queued for later.
        if (null != getActivity()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private void cancelPendingTask() {
        // removeCallbacks removes only a Runnable that has not started; one already running
        // finishes.
        if (null == pendingTask) {
            return;
        }
        KandyApplication.getInstance().getBackgroundHandler().removeCallbacks(pendingTask);
        pendingTask = null;
    }

    @Override
    public void onDestroyView() {
        // Removes any queued decode so it does not run after the views it updates are gone.
        super.onDestroyView();
        cancelPendingTask();
    }

    private void saveImage(@NonNull final Uri uri, final boolean fromServer) {
        // Clears the image cache entry for uri and previews it. With fromServer false it also
        // uploads: the decoded bitmap goes to the shared config, the overlay is shown, and the
        // profile service receives uri and a callback whose overrides below store the result, show
        // progress or refresh the screen. Invalidating first makes the preview decode fresh, even
        // for the staged file that every pick reuses.
        ImageCache.invalidate(uri);
        updateProfileImage(uri);
        if (!fromServer) {
            try {
                // MediaStore reads the full bitmap through the content resolver. An IOException is
                // printed, and the upload still goes ahead.
                KandyApplication.getInstance().getSharedConfig().setProfileBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri));
            } catch (final IOException e) {
                e.printStackTrace();
            }
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showProgress();
                    }
                });
            }
            KandySdk.getServices().getProfile().a(uri, new MessageProgressCallback() {
                @Override
                public final void a() {
                    // This override records uri under user_profile_photo, which also makes Remove
                    // photo appear in the chooser. It then hides the overlay and requests the
                    // profile again to store a value from it under user_profile_photo_server_id.
                    LogManager.info("UserMenuFragment" + "saveImagePath: onRequestSucceeded:");
                    KandyApplication.getInstance().getStartPreferences().edit().putString("user_profile_photo", uri.toString()).apply();
                    final Activity hostActivity = getActivity();
                    if (hostActivity != null && !hostActivity.isFinishing()) {
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                hideProgress();
                            }
                        });
                    }
                    KandySdk.getServices().getProfile().a(new com.ixroto.kandy.api.services.j.ProfileResultCallback() {
                        @Override
                        public final void a(@NonNull final com.ixroto.kandy.api.services.j.g userProfile) {
                            KandyApplication.getInstance().getStartPreferences().edit().putString("user_profile_photo_server_id", userProfile.e().toString()).apply();
                        }

                        @Override
                        public final void a(final int responseCode, final String error) {
                        }
                    });
                }

                @Override
                public final void a(@NonNull final com.ixroto.kandy.api.services.chats.MessageProgress messageStatusInfo) {
                    // Each progress value delivered to this override is shown through
                    // setUpdatingProgress on the UI thread.
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                setUpdatingProgress(messageStatusInfo.a());
                            }
                        });
                    }
                }

                @Override
                public final void a(final int responseCode, final String error) {
                    // This override logs the error, runs MenuRefresher on the UI thread and calls
                    // refreshProfile to fetch the profile image again.
                    LogManager.error("UserMenuFragment" + "saveImagePath: onRequestFailed: " + error);
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new MenuRefresher(UserMenuFragment.this));
                    }
                    refreshProfile();
                }
            });
        }
    }

    @Nullable
    static String getDeviceName() {
        final KandyApplication kandyApp = KandyApplication.getInstance();
        final SharedPreferences sharedPreferences = kandyApp.getStartPreferences();
        // Falls back to Build.MODEL when no device_name was stored. The value serves as the device
        // name row's first text and as the edit dialog's starting text.
        final String manufacturer = sharedPreferences.getString("device_name", Build.MODEL);
        return manufacturer;
    }

    private static void addMenuItem(@NonNull final List<ListItem> list, final ActionListItem actionListItem) {
        list.add(actionListItem);
    }

    @NonNull
    private List<ListItem> buildDidList() {
        // Builds one row per DID whose status is ACTIVE or NONE, and each row opens the
        // product_page URL. The source is a HashMap, so rows follow its iteration order, not the
        // order in which numbers were added.
        final HashMap<String, DidDTO> listTemp;
        final DidDTO.DidStatus status;

        listTemp = CommLookup.getInstance().getDidsByNumber();
        final List<ListItem> list = new ArrayList<>();
        status = DidDTO.DidStatus.ACTIVE;

        final Iterator<String> iterator;
        iterator = listTemp.keySet().iterator();
        while (iterator.hasNext()) {
            final DidDTO didDTO = listTemp.get(iterator.next());
            if (didDTO.status == status || didDTO.status == DidDTO.DidStatus.NONE) {
                list.add(new OwnNumberListItem(didDTO, true, new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        final String url = getResolvedString("product_page");
                        openWebView(url);
                    }
                }));
            }
        }
        return list;
    }

    public final void setCallbacks(FragmentCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public final Uri getProfileImageUri() {
        // Resolves the profile photo location from ProfileManager once and caches it in photoUri.
        // Later calls return whatever photoUri holds, including the staged file after a pick,
        // until something sets it back to null.
        if (photoUri == null) {
            photoUri = ProfileManager.getProfilePhotoUri(null);
        }
        return photoUri;
    }

    private void addPackageItems(@NonNull final List<ListItem> items) {
        // Parses the USER_PACKAGES preference as a JSON array. A missing or empty preference adds
        // nothing, and a JSONException anywhere discards every row already parsed. Active entries
        // outside category 1 become rows: those with a getFringInNumber value go under the
        // chat-number title, the rest under the call-plan title, numbers first. For an active
        // entry with a number, an active one without and one in category 1, the list gains a title
        // and one number row, then a title and one package row.
        final String userPackagesJson;
        userPackagesJson = KandyApplication.getInstance().getStartPreferences().getString("USER_PACKAGES", null);

        if (TextUtils.isEmpty(userPackagesJson)) {
            return;
        }

        final List<ListItem> packages = new ArrayList<>();
        final List<ListItem> numbers = new ArrayList<>();

        try {
            final JSONArray packagesArray = new JSONArray(userPackagesJson);
            // The purchased-package catalog is fetched once and passed to every fromJson call.
            final List<PurchasedPackages.PackageInfo> catalogEntries = PurchasedPackages.getPurchasedPackages();

            for (int i = 0; i < packagesArray.length(); i++) {
                final PurchasedPackage packageInfo = PurchasedPackage.fromJson(packagesArray.getJSONObject(i), catalogEntries);

                if (packageInfo.getCategory() != 1 && packageInfo != null && packageInfo.getStatus() == PurchasedPackage.PackageStatus.ACTIVE) {
                    if (!TextUtils.isEmpty(packageInfo.getFringInNumber())) {
                        numbers.add(new NumberListItem(packageInfo));
                    } else {
                        packages.add(new PackageListItem(packageInfo));
                    }
                }
            }
        } catch (final JSONException e) {
            LogManager.debug("UserMenuFragment" + ":addDids failed " + e);
            return;
        }

        // Each title is added only when its group has rows.
        if (numbers.size() > 0) {
            items.add(new TitleListItem(R.string.more_user_chat_number));
            items.addAll(numbers);
        }

        if (packages.size() > 0) {
            items.add(new TitleListItem(R.string.more_user_call_plan));
            items.addAll(packages);
        }
    }

    private void refreshProfile() {
        // Makes two independent requests. With feature_enable_show_domain_user_name it passes a
        // UserAddress built from the username to the signup service, whose profile override only
        // binds the rows again. Then it always asks ProfileManager for the profile image, keyed by
        // the current photo Uri.
        if (FeatureConfig.getBoolean("feature_enable_show_domain_user_name")) {
            com.ixroto.kandy.api.services.calls.UserAddress userUri = null;
            final String userName = KandyApplication.getInstance().getUsername();
            try {
                userUri = new com.ixroto.kandy.api.services.calls.UserAddress(userName);
            } catch (com.ixroto.kandy.api.d.SdkException kandyGeneralException) {
                kandyGeneralException.printStackTrace();
            }
            if (userUri != null) {
                KandySdk.getSignup().a(userUri, new com.ixroto.kandy.api.services.j.ProfileResultCallback() {
                    @Override
                    public final void a(@NonNull final com.ixroto.kandy.api.services.j.g profile) {
                        runOnUi(() -> {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public final void a(final int code, final String error) {
                    }
                });
            }
        }
        ProfileManager.getInstance().fetchProfileImage(getProfileImageUri(), new ProfileManager.ProfileCallback() {
            @Override
            public final void onFailure(int responseCode, String errorMessage) {
                // The current photo stays.
            }

            @Override
            public final void onSuccess(Uri imageUri) {
                // A null or empty result keeps the current photo; any other Uri becomes photoUri
                // and is previewed.
                if (imageUri != null && !TextUtils.isEmpty(imageUri.toString())) {
                    photoUri = imageUri;
                    updateProfileImage(imageUri);
                }
            }
        });
    }

    final void removeProfileImage() {
        // Leaves edit mode, shows the overlay with the plain updating text, and sends the removal
        // request. The profile file is resolved before the request, so the callback deletes the
        // file that existed when the request was sent. getActivity() is used unchecked first, so
        // the fragment must be attached.
        editMode = false;

        getActivity().invalidateOptionsMenu();
        progressMessage.setText(KandyApplication.getInstance().getStringResource(R.string.updating_profile_progress));

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    showProgress();
                }
            });
        }

        final File profileFile = ProfileManager.getProfilePhotoFile();
        KandySdk.getServices().getProfile().a(new OperationCallback() {
            @Override
            public final void a() {
                // This override deletes the local file, hides the overlay, evicts the cached
                // bitmap for the user's id, resets both photo preferences and the shared bitmap,
                // and shows the placeholder avatar.
                LogManager.debug("UserMenuFragment" + " :removeProfileImage():onRequestSucceded()");
                if (profileFile != null && profileFile.exists()) {
                    final boolean delete = profileFile.delete();
                    LogManager.debug("UserMenuFragment" + ":removeProfileImage():onRequestSucceded():  file deleted: " + delete);
                }

                hideProgressOnUi();

                final UserId userId = new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId);
                ImageDownloader.evictCachedBitmap(userId);

                final SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                // Resetting user_profile_photo removes Remove photo from the chooser's next list.
                startPreferences.edit().putString("user_profile_photo", Uri.EMPTY.toString()).apply();
                startPreferences.edit().putString("user_profile_photo_server_id", "").apply();

                KandyApplication.getInstance().getSharedConfig().setProfileBitmap(null);
                updateProfileImage(Uri.EMPTY);
            }

            @Override
            public final void a(final int responseCode, final String error) {
                // This override only hides the overlay and logs; the preview and the preferences
                // stay as they were.
                hideProgressOnUi();
                LogManager.debug("UserMenuFragment" + " :removeProfileImage():onRequestFailed() error: " + error + " coe: " + responseCode);
            }
        });
        // Runs right after the request is sent, not after it finishes. editMode is already false,
        // so the change-image icon hides at once.
        updateChangeIconVisibility();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Handles the three request codes this fragment uses. Code 1 opens the picker when all
        // were granted. Code 5557 only refreshes the profile, so the camera opens on the user's
        // next Take photo. Code 8008 checks storage again and either opens the sticker market or
        // explains the denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (areAllPermissionsGranted(permissions, grantResults)) {
                ActivityIntentHelper.pickImage(getActivity(), 1);
            }
        } else if (requestCode == 5557) {
            if (areAllPermissionsGranted(permissions, grantResults)) {
                refreshProfile();
            }
        } else if (requestCode == 8008) {
            if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                ChatStickersHelper.openMarket(getActivity());
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(R.string.permissions_storage_for_profile, getString(R.string.app_name));
                if (!TextUtils.isEmpty(rationale)) {
                    PermissionUtils.showPermissionRationale(getActivity(), rationale, new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public final void onPositive() {
                        }

                        @Override
                        public final void onNeutral() {
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                }
            }
        }
    }

    // Shows the rationale for every permission denied for good and reports whether all were granted.
    private boolean areAllPermissionsGranted(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // With grant results of GRANTED then DENIED, the second entry clears granted and the
        // result is false. Empty arrays, which Android passes when the request is interrupted,
        // skip the loop and give true.
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            // Each denied permission can show its own rationale, so two
            // denials can show it twice.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    PermissionUtils.showPermissionRationale(getActivity(), getString(R.string.permissions_storage_for_profile, getString(R.string.app_name)), null);
                }
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Only the preview is cleared here. Status 9 makes Done report the removal, and the caller
     * then calls removeProfileImage.
     */
    private void removePhoto() {
        // true keeps saveImage local, so besides the preview only the image cache entry for
        // Uri.EMPTY is invalidated.
        saveImage(Uri.EMPTY, true);
        photoStatus = 9;
    }

    private void updateDeviceNameOnServer(final String deviceName) {
        // The first override stores the name and binds the rows again. The override taking a code
        // and error text shows the error dialog instead. The preference is written only in the
        // first, so otherwise the row keeps the old name.
        KandySdk.getServices().getProfile().b(deviceName, new OperationCallback() {
            @Override
            public final void a() {
                saveDeviceName(deviceName);
                runOnUi(() -> adapter.notifyDataSetChanged());
            }

            @Override
            public final void a(final int code, final String error) {
                runOnUi(() -> showDeviceNameErrorDialog());
            }
        });
    }

    private void openMoreSettings(final Context context) {
        // IsLoggingOut false and the more_settings_item section are passed as extras to
        // MainSettingsActivity.
        final Intent intent = new Intent(context, MainSettingsActivity.class);
        intent.putExtra("IsLoggingOut", false);
        intent.putExtra("more_settings_section", "more_settings_item");
        startActivity(intent);
    }

    private void openMessageSettings(final Context context) {
        startActivity(new Intent(context, MessageSettingsActivity.class));
    }

    private void openAbout(final Context context) {
        startActivity(new Intent(context, AboutActivity.class));
    }

    private void openWebView(final String url) {
        // Works only when the host is UserInfoActivity. When its no-network check returns true, no
        // page is opened.
        if (!((UserInfoActivity) getActivity()).showNoNetworkDialogIfNeeded()) {
            final Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("WEB_URL", url);
            getContext().startActivity(intent);
        }
    }

    private void showDeviceNameErrorDialog() {
        // A non-cancelable dialog with only an OK button. Its listener is set through a static
        // setter and every action is empty, and it is shown only while the activity exists and is
        // not finishing.
        final BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.kandy_update_device_name_error_title);
        dialog.setMessageResId(R.string.kandy_update_device_name_error_message);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setCancelable(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public final void onPositive() {
            }

            @Override
            public final void onNeutral() {
            }

            @Override
            public final void onNegative() {
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    private static void saveDeviceName(final String deviceName) {
        // Writes the key that DeviceNameListItem reads on bind and that getDeviceName returns.
        // apply updates the in-memory value at once and writes to disk later.
        KandyApplication.getInstance().getStartPreferences().edit().putString("device_name", deviceName).apply();
    }

    /**
     * Only the enabled flag of KIND_7 action items changes here; the list is told, so rows
     * already on screen are bound again and show it.
     */
    private void enableCollaborationItems() {
        // Needs adapter, which onActivityCreated builds before onResume registers the token
        // listener that calls this.
        final int collaborationKind = MenuItemKind.KIND_7;
        final List<ListItem> collaborationItems = new ArrayList<>();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemAt(position) instanceof ActionListItem && ((ActionListItem) adapter.getItemAt(position)).kind == collaborationKind) {
                collaborationItems.add(adapter.getItemAt(position));
            }
        }
        for (ListItem item : collaborationItems) {
            ((ActionListItem) item).enabled = true;
        }
        adapter.notifyDataSetChanged();
    }

    private void hideProgressOnUi() {
        // The removal callbacks use this because they may not run on the UI thread; it does
        // nothing when the activity is gone or finishing.
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Opens a dialog prefilled with getDeviceName, with the text fully selected. OK trims the
     * input, so "  Desk phone  " is sent as "Desk phone"; blank input sends nothing and the dialog
     * just closes.
     */
    private final class OnDeviceNameEditClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            final EditText editText = new EditText(getActivity());
            editText.setText(getDeviceName());
            editText.selectAll();

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.more_user_device_name);
            builder.setView(editText);
            builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    final String deviceName = editText.getText().toString().trim();
                    if (!deviceName.isEmpty()) {
                        updateDeviceNameOnServer(deviceName);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel_label, null);
            builder.show();
        }
    }

    /**
     * Casts the host to UserInfoActivity, so this row works only in that activity.
     */
    private final class OnQuickLocationClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            ((UserInfoActivity) getActivity()).showQuickLocationDialog();
        }
    }

    /**
     * Row for one purchased package. displayMode picks both the layout and the binding, and the
     * constructor sets it to SIMPLE.
     */
    private final class PackageListItem extends BaseListItem {
        private View.OnClickListener clickListener;
        private PurchasedPackage packageInfo;
        private PackageDisplayMode displayMode;
        private boolean showDivider;

        public PackageListItem(final PurchasedPackage packageInfo) {
            this.packageInfo = packageInfo;
            this.displayMode = PackageDisplayMode.SIMPLE;
            this.showDivider = false;
        }

        @Override
        public final int getLayoutId() {
            switch (this.displayMode) {
                case EXTENDED_AUTO_REFILL:
                    return R.layout.user_profile_packages_menu_item_autorefill_on;
                case EXTENDED_NO_AUTO_REFILL:
                    return R.layout.user_profile_packages_menu_item_autorefill_off;
                case EXTENDED_GET_PACKAGE:
                    return R.layout.user_profile_packages_menu_item_get_package;
                case EXTENDED_NO_PACKAGES:
                    return R.layout.user_profile_packages_menu_item_no_packages;
                default:
                    return R.layout.user_menu_list_item_package;
            }
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            switch (this.displayMode) {
                // Shows the name and expiration. For unlimited packages the minutes view becomes
                // INVISIBLE, which keeps its space in the row; otherwise it shows the balance,
                // which used and total points replace for POINTS packages.
                case SIMPLE: {
                    final TextView middleTitle = (TextView) rootView.findViewById(R.id.title);
                    middleTitle.setText(this.packageInfo.getName());
                    middleTitle.setTypeface(typeface);

                    final TextView expiration = (TextView) rootView.findViewById(R.id.expiration);
                    expiration.setText(this.packageInfo.getExpirationText());
                    expiration.setTypeface(typeface);

                    final TextView minutes = (TextView) rootView.findViewById(R.id.minutes);
                    minutes.setTypeface(typeface);

                    if (this.packageInfo.isUnlimited()) {
                        minutes.setVisibility(View.INVISIBLE);
                        return;
                    }
                    minutes.setVisibility(View.VISIBLE);
                    minutes.setText(getString(R.string.more_user_balance, this.packageInfo.getBalance()));
                    if (this.packageInfo.getPackageType() == PurchasedPackage.PackageType.POINTS) {
                        minutes.setText(getString(R.string.more_user_point_balance, this.packageInfo.getUsedPoints(), this.packageInfo.getTotalPoints()));
                    }
                    return;
                }
                default: {
                    TextView descriptionActionLabel = null;
                    // The action label exists only in the two auto-refill layouts, so it is looked
                    // up only for them; the cases below that use it are reached only from those
                    // two modes.
                    if (PackageDisplayMode.EXTENDED_AUTO_REFILL.equals(this.displayMode) || PackageDisplayMode.EXTENDED_NO_AUTO_REFILL.equals(this.displayMode)) {
                        descriptionActionLabel = (TextView) rootView.findViewById(R.id.user_profile_package_description_action_label);
                    }

                    // Each extended mode also binds the parts of the modes listed below it.
                    switch (this.displayMode) {
                        case EXTENDED_NO_AUTO_REFILL:
                            descriptionActionLabel.setOnClickListener(this.clickListener);
                        case EXTENDED_AUTO_REFILL: {
                            final TextView expirationCount = (TextView) rootView.findViewById(R.id.user_profile_expiration_count);
                            final TextView expirationUnits = (TextView) rootView.findViewById(R.id.user_profile_expiration_units);

                            expirationCount.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
                            descriptionActionLabel.setTypeface(typeface);
                            expirationUnits.setTypeface(typeface);

                            // getDaysLeft is truncated to an int for display and then parsed back.
                            // 4.7 days shows 4, which is at most 5, so count and units take the
                            // expiry colour; 6.2 shows 6 and keeps the layout colours.
                            expirationCount.setText(String.valueOf((int) this.packageInfo.getDaysLeft()));
                            if ((int) Float.parseFloat(expirationCount.getText().toString()) <= 5) {
                                final int color = KandyApplication.getInstance().getColor(R.color.user_profile_packages_credits_expire_color);
                                expirationCount.setTextColor(color);
                                expirationUnits.setTextColor(color);
                            }
                        }
                        case EXTENDED_NO_PACKAGES: {
                            final TextView titleLabel = (TextView) rootView.findViewById(R.id.user_profile_package_title_label);
                            final TextView descriptionLabel = (TextView) rootView.findViewById(R.id.user_profile_package_description_label);

                            titleLabel.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
                            descriptionLabel.setTypeface(typeface);
                        }
                        case EXTENDED_GET_PACKAGE: {
                            final TextView getPackageLabel = (TextView) rootView.findViewById(R.id.user_profile_menu_item_get_package_action_label);
                            final ImageButton getPackageBtn = (ImageButton) rootView.findViewById(R.id.user_profile_menu_item_get_package_action_btn);

                            // The null checks let this block serve every extended layout, whether
                            // or not it has the get-package label and button.
                            if (getPackageLabel != null) {
                                getPackageLabel.setTypeface(typeface);
                                getPackageLabel.setOnClickListener(this.clickListener);
                            }
                            if (getPackageBtn != null) {
                                getPackageBtn.setOnClickListener(this.clickListener);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The divider is only ever made visible here, never hidden.
                    if (this.showDivider) {
                        rootView.findViewById(R.id.user_profile_menu_item_divider).setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.PACKAGE;
        }
    }

    /**
     * Row for a package that has a getFringInNumber value: the number as title, its expiration,
     * and the package name in the medium font.
     */
    private final class NumberListItem extends BaseListItem {
        private PurchasedPackage packageInfo;

        public NumberListItem(final PurchasedPackage packageInfo) {
            this.packageInfo = packageInfo;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView numberView = (TextView) rootView.findViewById(R.id.title);
            numberView.setText(this.packageInfo.getFringInNumber());
            numberView.setTypeface(typeface);

            final TextView expirationView = (TextView) rootView.findViewById(R.id.expiration);
            expirationView.setText(this.packageInfo.getExpirationText());
            expirationView.setTypeface(typeface);

            final TextView titleView = (TextView) rootView.findViewById(R.id.package_name);
            titleView.setText(this.packageInfo.getName());
            titleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            // Reports the PACKAGE view type like PackageListItem but inflates its own layout.
            return RowType.PACKAGE;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_item_number;
        }
    }

    /**
     * Shows the billing_current_credit_balance preference, default 0, to two decimals in the
     * default locale: 12.5 becomes 12.50, or 12,50 where a comma is the decimal mark. The row is
     * disabled and has no click listener.
     */
    private final class CreditsListItem extends BaseListItem {

        @Override
        public final void bindView(@NonNull final View rootView) {
            final float balance = KandyApplication.getInstance().getStartPreferences().getFloat("billing_current_credit_balance", 0.0f);
            final TextView view = (TextView) rootView.findViewById(R.id.menu_item_my_balance);
            view.setText(String.format("%.2f", balance));
            view.setTypeface(typeface);
            rootView.setEnabled(false);
            rootView.setOnClickListener(null);
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.TITLE;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_item_credits;
        }
    }

    /**
     * Shows the default DID with a leading plus, or the retrieving text while CommLookup has none.
     * It is an inner class because it uses getActivity and getString. A long press passes the
     * prepared clip, which holds the same text shown, to HomeNumberCopyListener.
     */
    final class HomeNumberListItem extends BaseListItem {

        @Override
        public final void bindView(@NonNull final View rootView) {
            final DidDTO homeNumber = CommLookup.getInstance().getDefaultDid();
            String string;
            if (homeNumber == null) {
                string = getString(R.string.my_profile_retrieving);
            } else {
                string = CallHelper.addLeadingPlus(homeNumber.did);
            }
            final ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clipData = ClipData.newPlainText(getActivity().getString(R.string.user_menu_list_item_home_number_clipboard_text), string);
            final TextView view = (TextView) rootView.findViewById(R.id.number);
            view.setText(string);
            view.setTypeface(typeface);
            rootView.setOnLongClickListener(new HomeNumberCopyListener(UserMenuFragment.this, clipboardManager, clipData));
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.TITLE;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_item_home_number;
        }
    }

    /**
     * The title is resolved when the row is built, so the fragment must be attached at that time.
     */
    private final class TitleListItem extends BaseListItem {
        private String title;

        public TitleListItem(final int titleRes) {
            title = getString(titleRes);
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView titleView = (TextView) rootView.findViewById(R.id.title);
            titleView.setText(title);
            titleView.setTypeface(typeface);
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.TITLE;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_item_title;
        }
    }

    /**
     * A raw AsyncTask: doInBackground casts its params to Uri[], loadBitmap uses only the first
     * Uri, and onPostExecute hands the result, possibly null, to the listener on the UI thread.
     * The context is held weakly, so get() may return null once it has been collected.
     */
    public static class PhotoUpdateTask extends AsyncTask {
        WeakReference<Context> contextRef;
        private PhotoUpdatedListener listener;
        private GroupRecord groupRecord;

        @Override
        @Nullable
        protected Object doInBackground(final Object[] params) {
            return this.loadBitmap((Uri[]) params);
        }

        @Override
        protected void onPostExecute(final Object o) {
            final Bitmap bitmap = (Bitmap) o;
            super.onPostExecute(bitmap);
            listener.onPhotoUpdated(bitmap);
        }

        public PhotoUpdateTask(final Context referent, final GroupRecord groupRecord, final PhotoUpdatedListener listener) {
            this.contextRef = new WeakReference<Context>(referent);
            this.groupRecord = groupRecord;
            this.listener = listener;
        }

        public PhotoUpdateTask(final Context referent, final PhotoUpdatedListener listener) {
            this.contextRef = new WeakReference<Context>(referent);
            this.listener = listener;
        }

        /**
         * A missing file also starts a group image download when a GroupRecord was given. Every
         * failure returns null.
         */
        @Nullable
        protected Bitmap loadBitmap(final Uri... uris) {
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 8;

            try {
                return ImageDownloader.decodeOrientedBitmap(this.contextRef.get(), uris[0]);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                LogManager.error("Open failed - No such file on directory " + e2);
                if (this.groupRecord != null) {
                    GroupManager.getInstance().downloadImage(this.groupRecord);
                }
            } catch (IOException e) {
                LogManager.error("UserMenuFragment:UpdatePhotoTask:doInBackground IOException " + e);
            }
            return null;
        }
    }

    /**
     * Called on the UI thread from onPostExecute, with null when no bitmap could be produced.
     */
    public interface PhotoUpdatedListener {
        void onPhotoUpdated(Bitmap bitmap);
    }

    /**
     * Profile-photo variant without a GroupRecord. When decoding returns null it falls back to the
     * shared config's profile bitmap; when decoding throws, it only logs and returns null.
     */
    private static final class DefaultPhotoUpdateTask extends PhotoUpdateTask {
        @Override
        @Nullable
        protected final Object doInBackground(final Object[] params) {
            return this.loadBitmap((Uri[]) params);
        }

        DefaultPhotoUpdateTask(Context context, PhotoUpdatedListener photoUpdatedListener) {
            super(context, photoUpdatedListener);
        }

        @Override
        @Nullable
        protected final Bitmap loadBitmap(Uri... uris) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            Bitmap bitmap = null;
            try {
                bitmap = ImageDownloader.decodeOrientedBitmap(this.contextRef.get(), uris[0]);
                if (bitmap == null) {
                    bitmap = KandyApplication.getInstance().getSharedConfig().getUserProfileBitmap(this.contextRef.get());
                }
            } catch (FileNotFoundException e) {
                LogManager.warn("UserMenuFragmentUpdateProfilePhotoTask:doInBackground Could not find file: " + e);
            } catch (IOException e) {
                LogManager.warn("UserMenuFragmentUpdateProfilePhotoTask:doInBackground: " + e);
            }
            return bitmap;
        }
    }

    /**
     * Has three forms. The listener-only constructor gives the compact get-number row with an icon
     * and an upper-case label; the DidDTO one gives a number row; the title one gives a text row
     * with a plain label. Unused resource fields hold -1, and bindView shows an action only for a
     * positive id.
     */
    private static final class OwnNumberListItem extends BaseListItem {
        protected int actionLabelRes = -1;
        protected int actionIconRes = -1;
        @Nullable
        protected DidDTO did = null;
        protected String title;
        protected String description;
        protected boolean showDivider;
        protected boolean showExpandIcon;
        protected View.OnClickListener clickListener;

        public OwnNumberListItem(final View.OnClickListener clickListener) {
            this.title = null;
            this.description = null;
            this.actionLabelRes = R.string.user_profile_menu_item_get_number_uppercase_action;
            this.actionIconRes = R.drawable.group_info_add_participants;
            this.showDivider = true;
            this.showExpandIcon = true;
            this.clickListener = clickListener;
        }

        public OwnNumberListItem(@NonNull final DidDTO didDTO, final boolean showExpandIcon, final View.OnClickListener clickListener) {
            // The number gets a leading plus through CallHelper, and the DID's label becomes the
            // description.
            this.title = CallHelper.addLeadingPlus(didDTO.did);
            this.description = didDTO.label;
            this.actionLabelRes = -1;
            this.actionIconRes = -1;
            this.did = didDTO;
            this.showDivider = true;
            this.showExpandIcon = showExpandIcon;
            this.clickListener = clickListener;
        }

        public OwnNumberListItem(final String title, final String description, final View.OnClickListener clickListener) {
            this.title = title;
            this.description = description;
            this.actionLabelRes = R.string.user_profile_menu_item_get_number_action;
            this.showDivider = false;
            this.showExpandIcon = true;
            this.clickListener = clickListener;
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.OWN_NUMBER;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView action = (TextView) rootView.findViewById(R.id.user_profile_menu_item_action_tv);
            final ImageButton actionBtn = (ImageButton) rootView.findViewById(R.id.user_profile_menu_item_action_btn);
            final TextView titleView = (TextView) rootView.findViewById(R.id.user_profile_title_menu_item);
            final TextView descriptionView = (TextView) rootView.findViewById(R.id.user_profile_description_menu_item);
            final TextView descriptionRight = (TextView) rootView.findViewById(R.id.user_profile_description_right);
            final ImageView expand = (ImageView) rootView.findViewById(R.id.ivExpand);

            action.setTypeface(typeface);
            titleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            descriptionView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

            if (this.showExpandIcon) {
                expand.setVisibility(View.VISIBLE);
            }

            if (this.showDivider) {
                rootView.findViewById(R.id.user_profile_menu_item_divider).setVisibility(View.VISIBLE);
            }

            titleView.setText(this.title);
            descriptionView.setText(this.description);

            if (this.actionLabelRes > 0) {
                action.setText(this.actionLabelRes);
                action.setOnClickListener(this.clickListener);
                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }
            if (this.actionIconRes > 0) {
                actionBtn.setImageResource(this.actionIconRes);
                actionBtn.setOnClickListener(this.clickListener);
                actionBtn.setVisibility(View.VISIBLE);
            } else {
                actionBtn.setVisibility(View.GONE);
            }

            rootView.setOnClickListener(this.clickListener);
            if (this.did != null) {
                // did.color must be a string Color.parseColor accepts; otherwise it throws
                // IllegalArgumentException.
                descriptionView.setBackgroundColor(Color.parseColor(this.did.color));

                if (this.did.isDefault) {
                    descriptionView.setTextColor(descriptionView.getResources().getColor(R.color.history_list_item_description_color));
                }

                // A positive expiration shows the expired text for any status other than ACTIVE,
                // and otherwise the date as day, month and year, with the month not zero-padded.
                // Zero or less clears the right-hand text, and layouts without that view skip both
                // cases.
                if (this.did.expiration > 0L) {
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M/yyyy", Locale.ENGLISH);
                    if (descriptionRight != null) {
                        final String message = (this.did.status != DidDTO.DidStatus.ACTIVE) ? AndroidApplication.instance.getString(R.string.more_user_expired) : AndroidApplication.instance.getString(R.string.more_user_exp, simpleDateFormat.format(this.did.expiration));
                        descriptionRight.setText(message);
                    }
                } else {
                    if (descriptionRight != null) {
                        descriptionRight.setText("");
                    }
                }
            } else {
                // Rows without a DID always get the history description colour; DID rows get it
                // only for the default number.
                descriptionView.setTextColor(descriptionView.getResources().getColor(R.color.history_list_item_description_color));
            }
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_profile_number_menu_item;
        }
    }

    /**
     * Section heading in the contact-info section header layout. The title stays a resource id
     * until the row is bound.
     */
    private static final class SubHeaderListItem extends BaseListItem {
        protected int titleRes;

        public SubHeaderListItem(final int titleRes) {
            this.titleRes = titleRes;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView titleView = (TextView) rootView.findViewById(R.id.contact_info_phone_list_header_title);
            titleView.setText(this.titleRes);
            titleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.SUB_HEADER;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.contact_info_phone_list_section_header_layout;
        }
    }

    /**
     * prefKey names the preference read on each bind, with the current text as fallback; an empty
     * stored value keeps the current text.
     */
    private static final class DeviceNameListItem extends SimpleListItem {
        private final String prefKey;

        public DeviceNameListItem(String deviceName, String prefKey, View.OnClickListener listener) {
            super(deviceName, R.drawable.menu_device_name_selector, R.drawable.menu_edit_icon, R.string.edit_title, listener);
            this.prefKey = prefKey;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final String storedName = KandyApplication.getInstance().getStartPreferences().getString(prefKey, text);
            if (!TextUtils.isEmpty(storedName)) {
                text = storedName;
            }
            super.bindView(rootView);
        }
    }

    private static final class ActionListItem extends BaseListItem {
        private String minutesText;
        /**
         * Resolved from the most recent activity when the row is built, so one must exist then.
         * setTitleColor overrides it, as for the boost row.
         */
        private int titleColor = ContextCompat.getColor(KandyApplication.getInstance().getRecentActivity(), R.color.user_profile_item_title_color);
        private boolean enabled = true;
        private int style;
        private String title;
        private int kind;
        private View.OnClickListener clickListener;
        private String description;

        public ActionListItem() {
        }

        public ActionListItem(final int style, final int kind, final String title, final View.OnClickListener clickListener) {
            this.style = style;
            this.title = title;
            this.kind = kind;
            this.clickListener = clickListener;
        }

        /**
         * The byte value is ignored; choosing this overload alone makes the row disabled.
         */
        public ActionListItem(final int style, final int kind, final String title, final View.OnClickListener clickListener, byte disabled) {
            this.style = style;
            this.title = title;
            this.kind = kind;
            this.clickListener = clickListener;
            enabled = false;
        }

        public ActionListItem(final int style, final int kind, final String title, final String description, final View.OnClickListener clickListener) {
            this.style = style;
            this.title = title;
            this.description = description;
            this.kind = kind;
            this.clickListener = clickListener;
        }

        public final void setTitleColor(final int titleColor) {
            this.titleColor = titleColor;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView titleLabel = (TextView) rootView.findViewById(R.id.user_profile_package_title_label);
            final TextView descriptionLabel = (TextView) rootView.findViewById(R.id.user_profile_package_description_label);
            final TextView minutesLeft = (TextView) rootView.findViewById(R.id.user_profile_package_minutes_left);

            // The listener is set even on a disabled row. A disabled view does not deliver clicks,
            // so the row stays inert until enabled is set and the row is bound again.
            rootView.setOnClickListener(this.clickListener);

            titleLabel.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            descriptionLabel.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            minutesLeft.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

            // Only STYLE_1 shows minutesText; every row built in this file uses STYLE_2.
            if (this.style == ItemStyle.STYLE_1) {
                minutesLeft.setText(this.minutesText);
                minutesLeft.setVisibility(View.VISIBLE);
            }

            titleLabel.setText(this.title);

            // A null or empty description leaves the label at its layout visibility.
            if (this.description != null && this.description.length() != 0) {
                descriptionLabel.setText(this.description);
                descriptionLabel.setVisibility(View.VISIBLE);
            }

            rootView.findViewById(R.id.user_profile_menu_item_divider).setVisibility(View.VISIBLE);

            rootView.setEnabled(this.enabled);
            if (this.enabled) {
                titleLabel.setTextColor(titleColor);
            } else {
                titleLabel.setTextColor(ContextCompat.getColor(KandyApplication.getInstance().getRecentActivity(), R.color.user_profile_item_desc_color));
            }
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.ITEM;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_profile_packages_menu_item_free_minutes;
        }

        /**
         * Int constants rather than an enum; bindView compares style only against STYLE_1.
         */
        public static final class ItemStyle {
            public static final int STYLE_1 = 1;
            public static final int STYLE_2 = 2;
            private static final int[] VALUES = {STYLE_1, STYLE_2};

            private ItemStyle() {
            }
        }
    }

    /**
     * Int tags stored in ActionListItem.kind; enableCollaborationItems finds its rows by KIND_7.
     */
    private static final class MenuItemKind {
        public static final int KIND_1 = 1;
        public static final int KIND_2 = 2;
        public static final int KIND_3 = 3;
        public static final int KIND_4 = 4;
        public static final int KIND_5 = 5;
        public static final int KIND_6 = 6;
        public static final int KIND_7 = 7;
        private static final int[] VALUES = {KIND_1, KIND_2, KIND_3, KIND_4, KIND_5, KIND_6, KIND_7};

        private MenuItemKind() {
        }
    }

    /**
     * Basic row with text, an optional icon, and an optional action icon and label. -1 marks an
     * absent resource, and views missing from the layout are skipped. A null listener disables the
     * row, as for the brand number when sharing is off.
     */
    private static class SimpleListItem extends BaseListItem {
        @Nullable
        protected String text;
        private final int iconRes;
        private final View.OnClickListener clickListener;
        private final int actionIconRes;
        // The word shown on the action icon.
        private final int actionTextRes;

        public SimpleListItem(@Nullable final String text, final int iconRes, final View.OnClickListener clickListener) {
            this.text = text;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
            this.actionIconRes = -1;
            this.actionTextRes = -1;
        }

        public SimpleListItem(@Nullable final String text, final int iconRes, final int actionIconRes, final int actionTextRes, final View.OnClickListener clickListener) {
            this.text = text;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
            this.actionIconRes = actionIconRes;
            this.actionTextRes = actionTextRes;
        }

        /**
         * This overload sets no icon, so the layout's own icon stays.
         */
        public SimpleListItem(@Nullable final String text, final View.OnClickListener clickListener) {
            this.iconRes = -1;
            this.actionIconRes = -1;
            this.actionTextRes = -1;
            this.text = text;
            this.clickListener = clickListener;
        }

        @Override
        public void bindView(@NonNull final View rootView) {
            final TextView view = (TextView) rootView.findViewById(R.id.menu_item_main_text);
            if (view != null) {
                view.setTypeface(typeface);
                view.setText(this.text);
            }
            final ImageView imageView = (ImageView) rootView.findViewById(R.id.menu_item_main_icon);
            if (imageView != null && iconRes >= 0) {
                imageView.setImageResource(iconRes);
            }
            final ImageView actionIcon = (ImageView) rootView.findViewById(R.id.menu_item_action_icon);
            if (actionIcon != null && actionIconRes != -1) {
                actionIcon.setImageResource(actionIconRes);
            }
            final TextView actionText = (TextView) rootView.findViewById(R.id.menu_item_action_text);
            if (actionText != null && actionTextRes != -1) {
                actionText.setText(actionTextRes);
            }
            if (this.clickListener != null) {
                rootView.setEnabled(true);
                rootView.setOnClickListener(this.clickListener);
            } else {
                rootView.setEnabled(false);
            }
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.ITEM;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_item_simple;
        }
    }

    /**
     * The stored user_profile_name, or the retrieving text, replaces the my_profile_title text on
     * the same TextView. With feature_enable_show_domain_user_name the edit icon gets no listener;
     * otherwise a tap passes the shown name to the listener.
     */
    static final class HeaderListItem extends BaseListItem {
        private final int editItemId;
        private final EditClickListener listener;

        public HeaderListItem(final EditClickListener listener) {
            this.editItemId = R.id.menu_item_edit;
            this.listener = listener;
        }

        @Override
        public final void bindView(@NonNull final View rootView) {
            final TextView titleView = (TextView) rootView.findViewById(R.id.menu_item_main_text);
            final View editIcon = rootView.findViewById(R.id.menu_item_edit);

            titleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
            titleView.setText(R.string.my_profile_title);

            final String userProfileName = KandyApplication.getInstance().getStartPreferences().getString("user_profile_name", KandyApplication.getInstance().getStringResource(R.string.my_profile_retrieving));
            ((TextView) rootView.findViewById(R.id.menu_item_main_text)).setText(userProfileName);

            if (FeatureConfig.getBoolean("feature_enable_show_domain_user_name")) {
                editIcon.setOnClickListener(null);
                titleView.setHint("");
            } else {
                editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        listener.onEdit(userProfileName);
                    }
                });
            }
        }

        @Override
        @NonNull
        public final ViewType getViewType() {
            return RowType.HEADER;
        }

        @Override
        public final int getLayoutId() {
            return R.layout.user_menu_list_edit_item;
        }

        public interface EditClickListener {
            void onEdit(String userProfileName);
        }
    }

    /**
     * Shared base for every row here; the medium font is fetched once when each row is constructed
     * and reused in bindView.
     */
    private abstract static class BaseListItem implements ListItem {
        protected final int titleId;
        protected final int iconId;
        protected final int actionIconId;
        protected final Typeface typeface;

        public BaseListItem() {
            this.titleId = R.id.menu_item_main_text;
            this.iconId = R.id.menu_item_main_icon;
            this.actionIconId = R.id.menu_item_action_icon;
            this.typeface = KandyApplication.getInstance().getFont(R.string.font_base_medium);
        }
    }

    /**
     * Host interface set through setCallbacks; showExitDialog is the only one of its methods
     * called in this file.
     */
    public interface FragmentCallbacks {
        void closeKeyboard(View view);

        void openKeyboard(View view);

        void showExitDialog();
    }
}
