/*
 * Runs the app's settings screens. The more_settings_section intent extra picks a My Account,
 * Settings or Info list, and Diagnostics or Privacy sub-lists can replace it in place;
 * onBackPressed returns from those to the Settings list. Each section builder appends
 * SettingsEntry rows gated by FeatureConfig flags, the display* overrides style those rows, and
 * handleOnItemSelected and onCheckBoxClicked turn taps into activities, dialogs, URL opens and
 * preference writes. Most checkbox state lives in the start SharedPreferences, which this activity
 * also listens to so it can rebuild or animate the list when certain keys change. Log export
 * compresses the current and rotated logs on a LogCompressThread, reports progress through a
 * static handler and dialog, and then hands the zip to a send chooser.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.Constants;
import com.talsatix.ContactFactory;
import com.talsatix.ContactManager;
import com.talsatix.DeviceDetector;
import com.talsatix.FringLocationManager;
import com.talsatix.KandyApplication;
import com.talsatix.NonWifiState;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.billing.UserInfo;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.command.CommandManager;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.comm.MiniServerConnectionMonitor;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.framework.ConfigStore;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.EmailHelper;
import com.talsatix.helpers.FileHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.log.Logger;
import com.talsatix.sdk.KandySdkManager;
import com.talsatix.session2.CurrentUserId;
import com.talsatix.ui.BlockContactsActivity;
import com.talsatix.ui.SettingsEntry;
import com.talsatix.ui.settings.ParamViewType;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.ExpiringCache;
import com.talsatix.util.PayloadRunnable;
import com.talsatix.util.PermissionUtils;
import com.tortanor.AdminSettingsActivity;
import com.tortanor.ui.voicemail.VoiceMailActivity;
import com.tortanor.ui.register.LoginActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * initSettingsList registers this class as a listener on the start preferences, and onDestroy
 * unregisters it. As a result, writes to those preferences made by the handlers below come back
 * through onSharedPreferenceChanged.
 */
public class MainSettingsActivity extends BaseSettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_AUTOSTART = "autostart";
    // Default customizable settings
    // Default settings will be used only in case there is no previous setting selected by user for the specific check box.

    private static boolean DEFAULT_SHOW_TEXT_PREV = true;
    /**
     * The row builders and the click handler read the same key with the same default. For example,
     * ShowOldBuddies uses DEFAULT_SHOW_OLD_BUDDIES in both initSettingsSection and
     * onCheckBoxClicked, so the first click flips exactly the value the row displayed.
     */
    private static boolean DEFAULT_SHOW_OLD_BUDDIES = true;
    private static boolean DEFAULT_HIDE_DUP_CONTACTS = false;
    private static boolean DEFAULT_HIDE_ONLINE_STAT = false;
    /**
     * Request code for the location-source settings screen opened from
     * showEnableLocationProviderDialog. onActivityResult matches it and sends a location update
     * once the user comes back with RESULT_OK.
     */
    private static final int ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE = 1204;
    /**
     * Cleared in onDestroy so nothing it holds outlives the activity.
     */
    @NonNull
    private ExpiringCache<String> mElapsedTimerWatcher = new ExpiringCache<>((byte) 0);
    /**
     * Size cap for the packed log: 15 × 1,048,576 = 15,728,640 bytes. LogCompressThread skips
     * everything before the last this-many bytes of the main log. A 20,000,000-byte log therefore
     * skips 4,271,360 bytes and packs the rest.
     */
    private static final long LOG_SIZE_LIMIT_BYTES = 1048576 * 15;
    /**
     * Log-out footer, attached to the settings ListView at most once. initSettingsSection shows
     * it, and the My Account, Privacy and Info builders hide it, so it follows whichever section
     * is on screen.
     */
    private View footerViewLogOut;
    /**
     * Value view of the MORE_INFO_STATUS row. displayKeyValueItem keeps it so
     * handleApplicationState can relabel and recolor it later. It stays null until that row has
     * been drawn.
     */
    private TextView mSettingsItemValueTextView;
    /**
     * The Diagnostics and Privacy builders set these flags. onBackPressed reads them to return to
     * the main Settings list instead of leaving the activity.
     */
    private boolean mIsInDiagnostics;
    private boolean mIsInPrivacySettings;
    /**
     * Connection helper for the test-message flow. handleTestMessage asks it to connect when there
     * is no session, and a retry simply asks again. Once a session is created it calls
     * handleTestMessage again, which then shows the send dialog.
     */
    @NonNull
    private MiniServerConnectionMonitor mMiniServerConnectionMonitor = new MiniServerConnectionMonitor(CallEvent.RECONNECT_REASON_TEXT_TEST) {
        @Override
        public void onRetry() {
            mMiniServerConnectionMonitor.ensureConnected(MainSettingsActivity.this);
        }

        @Override
        public void onSessionCreated() {
            handleTestMessage();
        }
    };

    /**
     * Checkbox whose location-report click is waiting on the permission request with code 5554.
     * onRequestPermissionsResult replays the click if every permission was granted and clears this
     * field in either case.
     */
    private CompoundButton moreAddonsEnableLocationReport;

    // Logs export
    private static final int SEND_LOGS_REQUEST = 8000;

    /**
     * Static handler the compression thread posts progress to. arg1 carries the running byte
     * count, which is copied into the static mProgressDialog when one exists. Because both are
     * static, progress goes to whichever dialog sendLog created last.
     */
    @Nullable
    private static final Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message message) {
            if(mProgressDialog != null) {
                int progress = message.arg1;
                mProgressDialog.setProgress(progress);
            }
        }
    };

    /**
     * Worker that compresses the logs. onPause and the dialog's cancel path stop it through
     * stopLogSending.
     */
    @Nullable
    private MainSettingsActivity.LogCompressThread mCompressLogThread;
    /**
     * Progress dialog for log compression. sendLog creates it with its max set to the main log's
     * length, and stopLogSending sets it back to null so late handler messages are ignored.
     */
    @Nullable
    private static ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupToolbar(true);
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
    }

    /**
     * Releases what this activity owns: the transparent sync dialog, the preference listener, the
     * read-receipt progress dialog and the error toast. Nulling responseReadReceipts drops this
     * activity's field reference to the callback it gave ProfileManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissTransparentDialog();
        KandyApplication.getInstance().getStartPreferences().unregisterOnSharedPreferenceChangeListener(this);
        cancelActionProgressDialog();
        cancelErrorToast();
        responseReadReceipts = null;
        mElapsedTimerWatcher.clear();
    }


    /**
     * Chooses the section from the more_settings_section extra, which must be present. Recognized
     * values are more_my_account_item, more_settings_item and more_info_item; any other value
     * leaves the list empty. Both sub-screen flags are reset first, so a freshly built list always
     * starts at a top-level section.
     */
    @Override
    protected void initSettingsList(@NonNull ArrayList<SettingsEntry> alSettings) {
        Intent intent = getIntent();
        KandyApplication.getInstance().getStartPreferences().registerOnSharedPreferenceChangeListener(this);
        mIsInDiagnostics = false;
        mIsInPrivacySettings = false;
        if (intent.getStringExtra("more_settings_section").equals("more_my_account_item")){
            initMyAccountSection(alSettings);
        } else if (intent.getStringExtra("more_settings_section").equals("more_settings_item")){

            final ListView lvSettings = (ListView) findViewById(R.id.lvSettings);
            // The footer is added only when its feature flag is on and the list has no footer yet,
            // so repeated builds cannot stack footers. Its button opens the same deactivate dialog
            // as the MORE_SETTINGS_DEACTIVATE row.
            if (FeatureConfig.getBoolean2("feature_show_user_profile_list_action_footer") && lvSettings.getFooterViewsCount() == 0){
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footerViewLogOut = inflater.inflate(R.layout.user_profile_list_footer, null, false );
                Button actionButton = (Button) footerViewLogOut.findViewById(R.id.user_profile_footer_action_button);
                actionButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UiHelper.showDeactivateDialog(MainSettingsActivity.this);

                    }
                });
                lvSettings.addFooterView(footerViewLogOut);
            }

            initSettingsSection(alSettings);
        }
        else if (intent.getStringExtra("more_settings_section").equals("more_info_item")){
            initInfoSection(alSettings);
        }
    }
    @Override
    public void onBackPressed() {
        // From Diagnostics or Privacy, back rebuilds the main Settings list and clears the
        // matching flag; otherwise normal back handling runs. The home button in
        // onOptionsItemSelected also comes through here.
        if (mIsInDiagnostics) {
            mAlSettings = new ArrayList();
            refreshSettingsScreen(BaseSettingsActivity.SettingItem.MORE_SETTINGS);
            mIsInDiagnostics = false;
        } else if (mIsInPrivacySettings) {
            mAlSettings = new ArrayList();
            refreshSettingsScreen(BaseSettingsActivity.SettingItem.MORE_SETTINGS);
            mIsInPrivacySettings = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refresh settings list screen to show the given section of settings in place.
     *
     * @param section SettingItem, for which section we refresh
     */
    public void refreshSettingsScreen(@NonNull BaseSettingsActivity.SettingItem section) {
        // A new list replaces mAlSettings before anything is built, so the new section's entries
        // never mix with the old ones. The adapter and list view are then rebuilt from it and the
        // navigation menu is closed. A section without a case here leaves an empty list.
        mAlSettings = new ArrayList();
        switch (section) {
            case MORE_MY_ACCOUNT:
                initMyAccountSection(mAlSettings);
                break;

            case MORE_SETTINGS:
                initSettingsSection(mAlSettings);
                break;

            case MORE_INFO:
                initInfoSection(mAlSettings);
                break;
            case MORE_SETTINGS_DIAGNOSTICS:
                initDiagnosticsSection(mAlSettings);
                break;
            case MORE_SETTINGS_PRIVACY:
                initPrivacySettingsSection(mAlSettings);
                break;
            default:
                break;
        }

        setupSettingsListAdapter();
        initListView();
        settingsListAdapter.notifyDataSetChanged();
        closeMenu();
    }




    /**
     * Show item that contains text, description, and selection arrow
     *
     * @param inflater LayoutInflater, of the parent view
     * @param settingsEntry SettingsEntry, to display
     * @return View, of the item to display
     */
    @Override
    protected View displayExpandable(@NonNull LayoutInflater inflater, @NonNull SettingsEntry settingsEntry) {
        View rowView = inflater.inflate(R.layout.settings_item, null);
        //set the text of the row
        TextView tvSettingTitle = (TextView) rowView.findViewById(R.id.tvSettingTitle);
        tvSettingTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));

        TextView tvSettingDescription = (TextView) rowView.findViewById(R.id.tvSettingDesc);
        tvSettingDescription.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));

        ImageView ivExpand = (ImageView) rowView.findViewById(R.id.ivExpand);
        ivExpand.setVisibility(View.VISIBLE);

        tvSettingTitle.setText(settingsEntry.getTitle());

        // The description view is filled and made visible only when the entry's description is
        // non-empty.
        if (settingsEntry.getDescription().length() != 0) {
            tvSettingDescription.setText(settingsEntry.getDescription());
            tvSettingDescription.setVisibility(View.VISIBLE);
        }
        String label = "";
        TextView infoText = (TextView) rowView.findViewById(R.id.tvSettingInfo);
        infoText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        // Only MORE_MY_ACCOUNT_MY_ACCOUNT gets a right-hand label here. The corporate-sign and
        // info-header rows only change font, size, color and background.
        switch (settingsEntry.getSettingItem()) {
            case MORE_MY_ACCOUNT_MY_ACCOUNT:
                label = getString(R.string.more_fring_out_buy_credits);
                break;
            case MORE_INFO_CORPORATE_SIGN:
                tvSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvSettingTitle.setTextColor(getResources().getColor(R.color.grey));
                break;
            case MORE_INFO_HEADER:{
                ((TextView) rowView.findViewById(R.id.tvSettingTitle)).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                tvSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                tvSettingTitle.setTextColor(getResources().getColor(R.color.main_settings_info_header_title_color));
                View mainLayout = rowView.findViewById(R.id.more_main_layout);
                mainLayout.setBackgroundColor(getResources().getColor(R.color.main_settings_info_header_bg_color));
            }
            break;
            default:
                break;
        }

        if (label.length() > 0) {
            infoText.setText(label);
            infoText.setVisibility(View.VISIBLE);
        }

        FrameLayout frameLayout = (FrameLayout)rowView.findViewById(R.id.sttings_item_root_layout);
        RelativeLayout relLayout = (RelativeLayout) rowView.findViewById(R.id.rel_more_line_layout);
        // For a disabled entry, a click listener that only logs is set on the row's inner layout,
        // so taps on it are handled by the row itself.
        if (!settingsEntry.isEnabled()) {
            relLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	LogManager.logger.debug("MainSettingsActivity.displayExpandable(...).new OnClickListener() {...}:onClick item diabled ignoring click");
                }
            });
        }
        setEnabledState(settingsEntry, frameLayout);
        return rowView;
    }
    @Override
    protected View displayItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry settingsEntry) {
        View view = inflater.inflate(R.layout.settings_item, null);
        //set the text of the row
        TextView titleTxtView = (TextView) view.findViewById(R.id.tvSettingTitle);
        titleTxtView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
        titleTxtView.setText(settingsEntry.getTitle());
        TextView descrTxtView = (TextView) view.findViewById(R.id.tvSettingDesc);
        if (settingsEntry.getDescription().length() != 0) {
            descrTxtView.setText(settingsEntry.getDescription());
            descrTxtView.setVisibility(View.VISIBLE);
            descrTxtView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
        }
        String label = "";
        TextView settingInfoText = (TextView) view
                .findViewById(R.id.tvSettingInfo);
        settingInfoText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list_description));

        // The right-hand side depends on a config string compared with RightDescriptionType.
        // "icon" shows a drawable, "text" fills the info label, and "none" or any other value
        // shows neither.
        switch (settingsEntry.getSettingItem()) {
            case MORE_MY_ACCOUNT_SUB_MORE_INFO:
                titleTxtView.setTextColor(getResources().getColor(R.color.contact_name_color));
                break;
            case MORE_INFO_SUPPORT_BY_EMAIL: {
                String rightDescription = FeatureConfig.getString("featureShow_right_description_in_support_by_mail");
                if (RightDescriptionType.ICON.toString().equals(rightDescription)) {
                    ImageView ivSettingsRigthIcon = (ImageView) view.findViewById(R.id.ivSettingsRightIcon);
                    ivSettingsRigthIcon.setVisibility(View.VISIBLE);
                    ivSettingsRigthIcon.setImageResource(R.drawable.more_contact_us);
                } else if (RightDescriptionType.TEXT.toString().equals(rightDescription)) {
                    label = getResources().getString(R.string.menu_support_by_mail_right_description);
                }
            }
            break;
            // With the icon style, the sync row also takes its checked state from SYNC_AB_ENABLED,
            // which is true when unset. handleSyncAB clears that flag while a sync runs, and
            // mBuddyListObserver sets it again afterwards.
            case MORE_SETTINGS_SYNC_AB:
                String rightDescription = FeatureConfig.getString("featureShow_right_description_sync_address_book");
                if (RightDescriptionType.ICON.toString().equals(rightDescription)) {
                    ImageView ivSettingsRigthIcon = (ImageView) view.findViewById(R.id.ivSettingsRightIcon);
                    ivSettingsRigthIcon.setVisibility(View.VISIBLE);
                    ivSettingsRigthIcon.setImageResource(R.drawable.sync_addr_book);
                    boolean isChecked = KandyApplication.getInstance().getStartPreferences().getBoolean("SYNC_AB_ENABLED", true);
                    settingsEntry.setChecked(isChecked);

                } else if (RightDescriptionType.TEXT.toString().equals(rightDescription)) {
                    label = getResources().getString(R.string.more_settings_sync_ab_right_description);
                }
                break;
            case MORE_SETTINGS_DEACTIVATE:
                titleTxtView.setTextColor(getResources().getColor(R.color.settings_deactivate_device_text_color));
                break;

            default:
                break;
        }

        if (label.length() > 0) {
            settingInfoText.setText(label);
            settingInfoText.setVisibility(View.VISIBLE);
        }


        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.sttings_item_root_layout);
		RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.rel_more_line_layout);
        // The enabled state is set on the inner layout. setEnabledState and animateExpandItem from
        // the base class then apply to the whole row.
        mainLayout.setEnabled(settingsEntry.isEnabled());
        setEnabledState(settingsEntry, frameLayout);
		animateExpandItem(mainLayout.getContext(), view, settingsEntry.getSettingItem());

        return view;
    }
    @Override
    protected View displayKeyValueItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry settingsEntry) {
        View view = super.displayKeyValueItem(inflater, settingsEntry);
        // Starts from the base key/value row and fills in the value for two items. The version row
        // shows PackageManager's versionName, or stays empty if the package lookup throws. The
        // status row shows the connection state, and its view is remembered for later updates.
        switch (settingsEntry.getSettingItem()) {
            case MORE_INFO_VERSION: {
                String version = "";
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException exception) {
					exception.printStackTrace();
                }
                TextView textView = (TextView) view.findViewById(R.id.settings_item_value_text_view);
                textView.setText(version);
                break;
            }
            case MORE_INFO_STATUS: {
                mSettingsItemValueTextView = (TextView) view.findViewById(R.id.settings_item_value_text_view);
                KandyApplication.getInstance().getConnectionManager();
                // The first status shown comes from the current connection state. Later changes
                // arrive through onApplicationStateChanged and handleApplicationState.
                if (FringConnectionManager.getConnectionState() == FringConnectionManager.ConnectionState.CONNECTED) {
                    mSettingsItemValueTextView.setText(getResources().getString(R.string.more_info_status_indicator_connected_label));
                    mSettingsItemValueTextView.setTextColor(getResources().getColor(R.color.more_info_status_indicator_connected));
                } else {
                    mSettingsItemValueTextView.setText(getResources().getString(R.string.more_info_status_indicator_disconnected_label));
                    mSettingsItemValueTextView.setTextColor(getResources().getColor(R.color.more_info_status_indicator_disconnected));
                }
                break;
            }
            default:
                break;
        }
        return view;
    }

    /**
     * Only SESSION_CREATED counts as connected; every other state gets the disconnected label and
     * color. The update runs through runOnUiThread, and the method returns early if the status row
     * has not been drawn yet.
     */
    private void handleApplicationState(KandyApplication.ApplicationState newState) {
    	LogManager.logger.debug("MainSettingsActivity:handleApplicationState: newState: " + newState);
        if (mSettingsItemValueTextView == null) {
        	LogManager.logger.warn("MainSettingsActivity:handleApplicationState:  view not ready yet");
            return;
        }
        runOnUiThread(new PayloadRunnable<KandyApplication.ApplicationState>(newState) {
            @Override
            public void run() {
            	LogManager.logger.debug("AboutActivity:: UIThread ApplicationState =" + payload.toString());
                switch (payload) {
                    case SESSION_CREATED:
                        mSettingsItemValueTextView.setText(getResources().getString(R.string.more_info_status_indicator_connected_label));
                        mSettingsItemValueTextView.setTextColor(getResources().getColor(R.color.more_info_status_indicator_connected));
                        break;
                    default:
                        mSettingsItemValueTextView.setText(getResources().getString(R.string.more_info_status_indicator_disconnected_label));
                        mSettingsItemValueTextView.setTextColor(getResources().getColor(R.color.more_info_status_indicator_disconnected));
                        break;

                }
            }
        });
    }

    /**
     * Each case reads the pre-click state into isChecked and writes its negation. After the
     * switch, editor.apply persists the batch, the entry toggles and the box is set to !isChecked.
     * Example: with ShowTextPreviews unset, the default true is read, false is written, and the
     * box ends unchecked. Cases that return early skip this shared tail.
     */
    @Override
    protected void onCheckBoxClicked(@NonNull CompoundButton buttonView) {
        SettingsEntry settingsEntry = (SettingsEntry) buttonView.getTag();
        SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();
        SharedPreferences.Editor editor = startPref.edit();
        CompoundButton cBox = (CompoundButton) buttonView
                .findViewById(R.id.ivSettingsCheckBox);
        boolean isChecked = false;
        // Read on every click, but only the Wi-Fi-only case uses it, to decide whether a strategy
        // method applies.
        boolean mLocationReportEnable = FeatureConfig.getBoolean2("featureEnable_sendLocationtoServer");
        switch (settingsEntry.getSettingItem()) {
            case MORE_SETTINGS_SHOW_TXT_PREV:
                isChecked = startPref.getBoolean("ShowTextPreviews", DEFAULT_SHOW_TEXT_PREV);
                editor.putBoolean("ShowTextPreviews", !isChecked);
                break;

            case MORE_SETTINGS_SHOW_OLD_BUDDIES:
                isChecked = startPref.getBoolean("ShowOldBuddies", DEFAULT_SHOW_OLD_BUDDIES);
                editor.putBoolean("ShowOldBuddies", !isChecked);
                break;

            case MORE_SETTINGS_HIDE_ONLINE_STATUS:
                isChecked = startPref.getBoolean("HideOnlineStatus", DEFAULT_HIDE_ONLINE_STAT);
                editor.putBoolean("HideOnlineStatus", !isChecked);
                break;

            case MORE_SETTINGS_HIDE_DUP_CONTACTS:
                isChecked = startPref.getBoolean("HideDuplicateContacts", DEFAULT_HIDE_DUP_CONTACTS);
                editor.putBoolean("HideDuplicateContacts", !isChecked);
                break;

            case MORE_SETTINGS_WIFI_ONLY_SELECT:
                // This row's checked value means "use cellular data". Its default is the inverse
                // of featureEnable_wifiOnly, as in initSettingsSection. The negation is committed
                // immediately rather than batched, so it is already stored before any dialog
                // appears.
                boolean isFlurryClick = startPref.getBoolean("UseCellularDataStatus", !FeatureConfig.getBoolean2("featureEnable_wifiOnly"));
                isChecked = isFlurryClick;
                editor.putBoolean("UseCellularDataStatus", !isFlurryClick).commit();
                // Turning cellular on while the 3G dialog is enabled hands the decision to
                // showOpening3GDialog and returns before the shared tail. The dialog's buttons
                // alone then set the box and featureEnable_wifiOnly.
                if(!isFlurryClick && FeatureConfig.getBoolean2("feature_show_on3g_enable_dialog")){
                    showOpening3GDialog(cBox, isFlurryClick);
                    return;
                }
                // valueOf throws IllegalArgumentException when wifiOnly_strategyMethod does not
                // exactly name a NonWifiState constant.
                NonWifiState reason = NonWifiState.valueOf(FeatureConfig.getString("wifiOnly_strategyMethod"));
                // A strategy runs only when location reporting is configured, cellular was off and
                // is being turned on, and the strategy is not none; in that case the callee
                // receives true. Otherwise featureEnable_wifiOnly gets the old cellular value,
                // which is the inverse of the new one. For example, cellular going from true to
                // false stores Wi-Fi only as true.
                if (mLocationReportEnable && !isChecked && !reason.equals(NonWifiState.none)){
                    applayWifiOnlyStrategyMethod(cBox, !isFlurryClick);
                }
                else {
                    editor.putBoolean("featureEnable_wifiOnly", isFlurryClick);
                    editor.commit();
                }

                // The network is disconnected after every Wi-Fi-only change that reaches this
                // point, including the strategy path.
                KandyApplication.getInstance().getConnectionManager().disconnectNetwork();
                break;
            case MORE_SETTINGS_BLOCK_CALLER_ID:
                isChecked = startPref.getBoolean("BLOCK_CALLER_ID", false);
                editor.putBoolean("BLOCK_CALLER_ID", !isChecked);
                break;

            case MORE_SETTINGS_HIDDEN_CONTACTS_SELECT:
                // The stored mode flips between "numbers_only" and "none". isChecked is set to the
                // pre-click state, with numbers_only counting as checked, so the shared tail shows
                // the new state. Any value other than numbers_only switches to numbers_only and
                // leaves the box checked.
                if (FeatureConfig.getString("featureEnable_displayHiddenContactsInList").equals("numbers_only")) {
                    editor.putString("featureEnable_displayHiddenContactsInList", "none");
                    isChecked = true;
                } else {
                    editor.putString("featureEnable_displayHiddenContactsInList", "numbers_only");
                    isChecked = false;
                }
                break;

            case MORE_SETTINGS_LAST_SEEN_SELECT:

                isChecked = startPref.getBoolean("featureShow_lastSeen", FeatureConfig.getBoolean2("featureShow_lastSeen"));
                editor.putBoolean("featureShow_lastSeen", !isChecked);
                break;

            case MORE_SETTINGS_BLOCK_HOME_CALLS:
                // allow_home_calls defaults to true. blockHomeCalls or unBlockHomeCalls is called
                // according to the pre-click value, and then the stored flag is flipped.
                isChecked = startPref.getBoolean("allow_home_calls", true);
                if (isChecked) {
                    blockHomeCalls(startPref, settingsEntry);
                } else {
                    unBlockHomeCalls(startPref, settingsEntry);
                }
                editor.putBoolean("allow_home_calls", !isChecked);
                break;

            case MORE_SETTINGS_CHANGE_ORIGINATOR_NUMBER:
                isChecked = startPref.getBoolean("feature_enable_change_originator_number", FeatureConfig.getBoolean2("feature_enable_change_originator_number"));
                editor.putBoolean("feature_enable_change_originator_number", !isChecked);
                break;


            case MORE_ADDONS_SWITCH_WEB_RTC_LOGS_STATE:
                // When unset, the stored WEB_RTC_LOGS_STATE falls back to the SDK settings value
                // c(). The new value is passed to the SDK setter c(...) and is also stored.
                isChecked = startPref.getBoolean("WEB_RTC_LOGS_STATE", com.ixroto.kandy.api.KandySdk.getSettings().c());
                com.ixroto.kandy.api.KandySdk.getSettings().c(!isChecked);
                editor.putBoolean("WEB_RTC_LOGS_STATE", !isChecked);
                break;
            case MORE_ADDONDS_ENABLE_LOGS: {
                // Turning logs off takes effect at once. Turning them on waits for a confirmation
                // dialog whose buttons set the final box state, although the shared tail below
                // first shows the box checked.
                isChecked = FeatureConfig.isLogsEnabled();
                if (isChecked) {
                    changeSendUserLogsOptionState(!isChecked, cBox);
                } else {
                    showEnableSendUserLogsDialog(cBox);
                }
                break;
            }
            case MORE_ADDONDS_ENABLE_LOCATION_REPORT:
                // changeLocationReport returns the new state, or false when permission is still
                // missing. isChecked is set to its inverse so the tail leaves the box showing that
                // state.
                boolean finalState = changeLocationReport(buttonView);
                isChecked = !finalState;
                break;
            case MORE_SETTINGS_PRIVACY_READ_RECEIPTS:
                // The box flips right away while the new read-receipt setting goes to
                // ProfileManager with responseReadReceipts. That callback dismisses the progress
                // dialog shown here.
                isChecked = ProfileManager.getInstance().isReadNotificationAllowed();
                showActionProgressDialog();
                ProfileManager.getInstance().setReadReportAllowed(!isChecked, responseReadReceipts);
                break;
            default:
                break;
        }

        // apply persists every put queued above as one batch. The Wi-Fi-only case has already
        // committed its own writes separately.
        editor.apply();
        settingsEntry.toggle();
        cBox.setChecked(!isChecked);
    }

    /**
     * Failure toast, created once and shown again on later failures. onDestroy cancels it and
     * drops the reference.
     */
    @Nullable private Toast actionToastFailed;
    /**
     * Passed to ProfileManager for read-receipt updates. The no-argument a() only dismisses the
     * progress dialog. a(code, message) also posts the failure toast through the application's UI
     * handler, where showErrorToast does nothing if the activity is finishing.
     */
    @Nullable OperationCallback responseReadReceipts = new OperationCallback() {

        @Override
        public void a() {
            cancelActionProgressDialog();
        }

        @Override
        public void a(int code, String message) {
            cancelActionProgressDialog();
            KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    showErrorToast();
                }
            });
        }
    };

    private void showErrorToast() {
        if (isFinishing()) {
            return;
        }
        if (null == actionToastFailed) {
            actionToastFailed = Toast.makeText(MainSettingsActivity.this,
                    getString(R.string.update_allow_send_read_failed),
                    Toast.LENGTH_SHORT);
        }
        actionToastFailed.show();
    }

    private void cancelErrorToast() {
        if (null != actionToastFailed) {
            actionToastFailed.cancel();
        }
        actionToastFailed = null;
    }

    /**
     * Progress dialog for the read-receipt update. It is created on first use and shown again
     * afterwards, and both callback paths and onDestroy dismiss it and set it to null.
     */
    @Nullable
    private ProgressDialog actionProgressDialog;

    private void cancelActionProgressDialog() {
        if (actionProgressDialog != null) {
            actionProgressDialog.dismiss();
        }
        actionProgressDialog = null;
    }

    private void showActionProgressDialog() {
        if (actionProgressDialog == null) {
            actionProgressDialog = DialogHelper.showProgressDialog(MainSettingsActivity.this, getString(R.string.please_wait), null);
        } else {
            actionProgressDialog.show();
        }
    }

    private void changeCheckboxState(@NonNull CompoundButton cBox, boolean isActivated) {
        cBox.setChecked(isActivated);
    }

    /**
     * Here isFlurryClick is true when the user is turning cellular data on, because the only
     * caller passes the inverse of the old value. In that case, with permission and periodic
     * disabling on, disable3gDelayed gets the configured minutes times 60,000; for example, 30
     * minutes gives 1,800,000 ms. The strategy then sets featureEnable_wifiOnly and picks the
     * dialog.
     */
    private void applayWifiOnlyStrategyMethod(@NonNull final CompoundButton cBox, boolean isFlurryClick){
        final SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();

        if (isFlurryClick) {
            FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
            if (FringLocationManager.hasLocationPermission() && locationManager != null && locationManager.isDisable3gPeriodically()) {
                long interval = FeatureConfig.getInt("wifiOnly_disable_3G_periodically_interval_minutes");
                locationManager.disable3gDelayed(interval * 60000);
            }
        }

        final NonWifiState reason = NonWifiState.valueOf(FeatureConfig.getString("wifiOnly_strategyMethod"));
        // nonWifiAllowed defers to dialogs. The two location cases force Wi-Fi only on and explain
        // why. limitedNonWifiOperations and none store the inverse of isFlurryClick.
        switch (reason) {
            case nonWifiAllowed:
                showNonWifiAllowedDialog(cBox, isFlurryClick);
                break;
            case limitedNonWifiOperations:
                startPref.edit().putBoolean("featureEnable_wifiOnly", !isFlurryClick).commit();
                break;
            case nonWifiCauseLocationUnknown:
                startPref.edit().putBoolean("featureEnable_wifiOnly", true).commit();

                FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
                showNonWifiCauseLocationUnknownDialog();
                if (FringLocationManager.hasLocationPermission() && locationManager != null){
                    locationManager.sendLocationUpdate();
                }
                break;
            case nonWifiCauseLocationIsBlocked:
                startPref.edit().putBoolean("featureEnable_wifiOnly", true).commit();
                showEnableLocationProviderDialog();
                break;
            case none:
                startPref.edit().putBoolean("featureEnable_wifiOnly", !isFlurryClick).commit();
                break;
            default:
                break;
        }

        // This runs after the switch, so with the flag on, featureEnable_wifiOnly ends as
        // !isFlurryClick even after a location case stored true. For a turn-on, that value is
        // false.
        if (FeatureConfig.getBoolean2("featureEnable_3g_switch_in_settings")) {
            startPref.edit().putBoolean("featureEnable_wifiOnly", !isFlurryClick).commit();
        }
    }

    /**
     * OK does nothing. The neutral button opens the system location-source settings for a result,
     * and onActivityResult sends a location update if the user returns with RESULT_OK and the
     * provider is enabled. The listener is set through the class-level
     * BaseAlertDialogFragment.setListener before show.
     */
    private void showEnableLocationProviderDialog(){
            BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.enable_location_provider_title);
            dialog.setMessageResId(R.string.enable_location_provider_message);
            dialog.setPositiveButtonText(R.string.ok_label);
            dialog.setShowCancel(false);
            dialog.setCancelable(false);
            dialog.setNeutralButtonText(R.string.enable_location_provider_settings_btn);
            BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                @Override
                public void onNeutral() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE);
                }

                @Override
                public void onPositive() {
                    //do nothing
                }

                @Override
                public void onNegative() {
                    //do nothing
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        }

    /**
     * The roaming-settings button is added only when data roaming is off. OK opens the 3G
     * confirmation on the UI thread and then dismisses this dialog. The dialog cannot be dismissed
     * with back or an outside tap.
     */
    private void showNonWifiAllowedDialog(@NonNull final CompoundButton cBox, final boolean isFlurryClick) {

        final BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.data_abroad_alert_title);
        dialog.setMessageResId(R.string.data_abroad_alert_message);
        if (!isDataRoamingEnabled()){
        dialog.setNeutralButtonText(R.string.data_abroad_alert_settings_button_message);
        }
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        dialog.setCancelable(false);

        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOpening3GDialog(cBox, isFlurryClick);
                        dialog.dismiss();
                    }
                });

            }
            @Override
            public void onNeutral() {
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(intent);
            }
            @Override
            public void onNegative() {
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Reads the global DATA_ROAMING secure setting, where any non-zero value means on. A missing
     * setting is logged and treated as off.
     */
    private boolean isDataRoamingEnabled(){
        try {
            return Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.DATA_ROAMING) != 0;
        } catch (Settings.SettingNotFoundException e) {
        	LogManager.logger.error("MainSettingsActivity:isDataRoamingEnabled: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * A non-cancelable choice. Accepting stores featureEnable_wifiOnly as false and checks the
     * box; declining stores true and unchecks it. UseCellularDataStatus was already committed by
     * onCheckBoxClicked before this dialog shows, and nothing here changes it.
     */
    private void showOpening3GDialog(@NonNull final CompoundButton cBox, final boolean isFlurryClick) {

        final SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.opening_3G_alert_title);
        builder.setMessage(R.string.opening_3G_alert_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.opening_3G_alert_button_accept_message, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPref.edit().putBoolean("featureEnable_wifiOnly", false).commit();
                changeCheckboxState(cBox, true);
            }
        });

        builder.setNegativeButton(R.string.opening_3G_alert_button_decline_message, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPref.edit().putBoolean("featureEnable_wifiOnly", true).commit();
                changeCheckboxState(cBox, false);
            }
        });

        builder.show();
    }

    private void blockHomeCalls(SharedPreferences startPref, SettingsEntry settingsEntry) {

    }

    private void unBlockHomeCalls(SharedPreferences startPref, SettingsEntry settingsEntry) {

    }

    /**
     * Confirmation shown before logging starts; the message is formatted with the fixed name
     * "sampleapp". Either button dismisses the dialog and passes the choice to
     * changeSendUserLogsOptionState, so Cancel also unchecks the box and leaves logging off.
     */
    private void showEnableSendUserLogsDialog(final CompoundButton cBox) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.enabling_logs_will_gather_all_fring_app_logs, "sampleapp"));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.enable_logging, new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                dialog.dismiss();
                changeSendUserLogsOptionState(true, cBox);
            }
        });
        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int id) {
                dialog.dismiss();
                changeSendUserLogsOptionState(false, cBox);
            }
        });
        builder.show();
    }

    /**
     * Sets the box to isChecked. Only when the stored state differs does it switch logging. The
     * logger is fetched before LogManager.reset. When logs are turned off, deleteLogs therefore
     * runs on the instance from before the reset.
     */
    private void changeSendUserLogsOptionState(boolean isChecked, @Nullable CompoundButton cBox) {
        boolean isEnabled = FeatureConfig.isLogsEnabled();
        if (cBox != null) {
            changeCheckboxState(cBox, isChecked);
        }
        if (isEnabled != isChecked){
            Logger logger = LogManager.getLogger();

            FeatureConfig.setLogsEnabled(isChecked);
            KandyApplication.getInstance().getStartPreferences();

            LogManager.reset();
            if (!isChecked && logger != null){
                logger.deleteLogs();
            }
        }
    }

    /**
     * Toggles featureEnable_sendLocationtoServer in the persistence preferences, which this
     * activity does not listen to, and returns the new value. Without both location permissions,
     * it requests them with code 5554, remembers the box for a later replay, and returns false
     * without touching the preference. With a location manager, enabling calls init and disabling
     * calls onScreenShown.
     */
    private boolean changeLocationReport(final CompoundButton cBox){
        if (!PermissionUtils.checkAndRequestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5554)){
            LogManager.logger.error("Missing location permission");
            moreAddonsEnableLocationReport = cBox;
            return false;
        }
        SharedPreferences preferences = KandyApplication.getInstance().getPersistencePreferences();
        boolean isChecked = preferences.getBoolean("featureEnable_sendLocationtoServer", false);
        boolean finalChecked = !isChecked;
        preferences.edit().putBoolean("featureEnable_sendLocationtoServer", finalChecked).commit();
        FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
        if (locationManager != null) {
            if (finalChecked) {
                locationManager.init(KandyApplication.getInstance().getAppContext());
            }else {
                locationManager.onScreenShown();
            }
        }
        return finalChecked;
    }

    /**
     * The dialog appears only once both storage permissions are held. Otherwise
     * checkAndRequestPermissions asks for them with SEND_LOGS_REQUEST, and
     * onRequestPermissionsResult calls back here with a null entry, so that path reports no click.
     * Send records the click when an entry was given and then starts sendLog.
     */
    private void showConfirmUserSendLogsDialog(@Nullable final SettingsEntry settingsEntry) {
        if (PermissionUtils.checkAndRequestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, SEND_LOGS_REQUEST)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.send_fring_support_team_logs);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.send_logs, new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (settingsEntry != null) {
                        reportClickOnItem(settingsEntry);
                    }
                    sendLog();
                }
            });
            builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                public void onClick(@NonNull DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Informational only: one OK button, no listener set here, and not cancelable.
     */
    private void showNonWifiCauseLocationUnknownDialog() {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.localization_error_alert_title);
        dialog.setMessageResId(R.string.localization_error_alert_message);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        dialog.setCancelable(false);

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Checked for every stored mode except "none", matching how onCheckBoxClicked reads the same
     * key.
     */
    private boolean isHiddencContactsCheckboxShouldBeChecked() {
        return !"none".equals(FeatureConfig.getString("featureEnable_displayHiddenContactsInList"));
    }
    /**
     * A stored featureShow_lastSeen preference wins. The config flag is only the default when
     * nothing is stored, as in the click handler.
     */
    private boolean isLastSeenCheckboxShouldBeChecked() {
        boolean isEnabled = FeatureConfig.getBoolean2("featureShow_lastSeen");
        boolean isLastSeenChecked = KandyApplication.getInstance().getStartPreferences().getBoolean("featureShow_lastSeen", isEnabled);
        return isLastSeenChecked;
    }

    private boolean isBlockCallerId(){
        SharedPreferences mySharedPreferences = KandyApplication.getInstance().getStartPreferences();
        return  mySharedPreferences.getBoolean("BLOCK_CALLER_ID", false);
    }

    /**
     * Returns the stored allow_home_calls flag, which is true when unset.
     */
    private boolean isHomeCallsBlocked(){
        SharedPreferences mySharedPreferences = KandyApplication.getInstance().getStartPreferences();
        return mySharedPreferences.getBoolean("allow_home_calls", true);
    }

    private boolean isChangeOriginatorToDID(){
        return FeatureConfig.getBoolean2("feature_enable_change_originator_number");
    }

    @Override
    protected void handleOnItemSelected(@NonNull View view, @NonNull BaseSettingsActivity.SettingItem settingId) {
        // Dispatches row taps by SettingItem and ignores entries that are still loading. Most
        // cases report the click first and then open an activity, open a URL through a config key
        // in openURL, or show a dialog. Rows that need the network do nothing when
        // showNoNetworkDialogIfNeeded returns true.
        SettingsEntry entry = (SettingsEntry) view.getTag();
        if (entry.isLoading()) {
            return;
        }
        switch (settingId) {
            case MORE_MY_ACCOUNT:
                if (FeatureConfig.getBoolean2("featureEnable_currentBalanceClick")){
                    reportClickOnItem(entry);
                    Intent intent = new Intent(this, SelfCareWebActivity.class);
                    startActivity(intent);
                }
                break;

            // Both account rows open the self-care web page, and only when no no-network dialog
            // was needed.
            case MORE_MY_ACCOUNT_MY_ACCOUNT:
            case MORE_MY_ACCOUNT_FRING_IN:
                if (!showNoNetworkDialogIfNeeded()) {
                    reportClickOnItem(entry);
                    Intent intent = new Intent(this, SelfCareWebActivity.class);
                    startActivity(intent);
                }
                break;

            // Diagnostics and Privacy replace the list in place. Their builders set the flags that
            // onBackPressed uses to come back.
            case MORE_SETTINGS_DIAGNOSTICS:
                refreshSettingsScreen(settingId);
                break;

            case MORE_SETTINGS_PRIVACY: {
                refreshSettingsScreen(settingId);
                break;
            }

            case MORE_ADDONS_CLEAR_LOG:
                reportClickOnItem(entry);
                clearFringLog();
                break;

            case MORE_INFO_ABOUT_URL:
                reportClickOnItem(entry);
                openURL("url_info_about");
                break;

            case MORE_INFO_HELP:
                if (!showNoNetworkDialogIfNeeded()) {
                    reportClickOnItem(entry);
                    Intent intent = new Intent(this, SelfCareWebActivity.class);
                    intent.putExtra("WEB_URL", "url_faq");
                    startActivity(intent);
                }
                break;
            case MORE_INFO_PRIVACY:
                reportClickOnItem(entry);
                openURL("url_privacy");
                break;
            case MORE_SETTINGS_IMPRINT:
                reportClickOnItem(entry);
                openURL("url_imprint");
                break;

            case MORE_INFO_RATE_US:
                reportClickOnItem(entry);
                openURL("url_rateMyApp");
                break;

            case MORE_INFO_AGREEMENT:
                reportClickOnItem(entry);
                openURL("url_eula");
                break;

            case MORE_INFO_REQUEST:
                reportClickOnItem(entry);
                openURL("url_inquery_and_request");
                break;

            case MORE_INFO_ABOUT: {
                reportClickOnItem(entry);
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            }

            case MORE_INFO_CONSUMER_PROTECTION_RULES:
                reportClickOnItem(entry);
                openURL("url_consumer_protect_rules");
                break;

            case MORE_INFO_RECOMMENDED_APPS:
                reportClickOnItem(entry);
                openURL("url_recommended_apps");
                break;
            case MORE_INFO_ADDITIONAL_DETAILS: {
                reportClickOnItem(entry);
                Intent additionalDetailsIntent = new Intent(this, AdditionalDetailsActivity.class);
                startActivity(additionalDetailsIntent);
                break;
            }

            case MORE_INFO_TRANSACTION_LAW:{
                reportClickOnItem(entry);
                openURL("url_spec_commercial_transaction_law");
                break;
            }
            case MORE_INFO_TERMS_AND_CONDITIONS:
                reportClickOnItem(entry);
                openURL("url_legalTerms");
                break;
            // Display-only rows: tapping the corporate sign or the info header does nothing.
            case MORE_INFO_CORPORATE_SIGN:
                return;
            case MORE_INFO_HEADER:
                return;

            case MORE_INFO_WEB: {
                Intent webServicesIntent = new Intent(this, WebSessionActivity.class);
                startActivity(webServicesIntent);
                break;
            }

            case MORE_ADDONS_SET_SCREEN_RESOLUTION: {
                showResolutionSelectionDialog();
                break;
            }
            // The request code is the enum ordinal, so onActivityResult can match it and rebuild
            // the Settings list on RESULT_OK. The debug "user:" and "Env:" rows share this item
            // and open the same screen.
            case MORE_ADDONS_ADMIN_SETTINGS: {
                Intent settingsIntent = new Intent(this, AdminSettingsActivity.class);
                startActivityForResult(settingsIntent, settingId.ordinal());
                break;
            }
            case MORE_ADDONS_GET_KANDY_CONFIGURATION: {
                showKandyConfigDialog();
                break;
            }

            case MORE_SETTINGS_CONFIGURATION: {
                Intent configurationIntent = new Intent(this, ConfigurationSettingsActivity.class);
                startActivity(configurationIntent);
                break;
            }

            case MORE_SETTINGS_MESSAGE:
                handleMessageSettings();
                break;
            case MORE_SETTINGS_BACKGROUND:
                handleBackground();
                break;

            case MORE_SETTINGS_SIP:
                handleSipSettings();
                break;

            case MORE_SETTINGS_CUSTOM_ACCOUNT:
                handleCustomAccount();
                break;

            case MORE_SETTINGS_NOTIFICATION: {
                Intent notificationIntent = new Intent(this, NotificationSettingsActivity.class);
                startActivity(notificationIntent);
                break;
            }

            case MORE_SETTINGS_VOICEMAIL_GREETING: {
                Intent voiceMailIntent = new Intent(this, VoiceMailActivity.class);
                startActivity(voiceMailIntent);
                break;
            }

            case MORE_SETTINGS_NETWORK_DIAGNOSTICS:
                handleNetworkDiagnostics();
                break;

            case MORE_SETTINGS_TEST_MESSAGE:
                handleTestMessage();
                break;

            case MORE_SETTINGS_TEST_CALL:
                handleTestCall();
                break;

            // Reloads the first-state static config. It also reloads the second state when loading
            // from the environment file is switched on in the start preferences.
            case MORE_SETTINGS_USE_INTERNAL_CONFIGURATION:
                ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic();
                boolean isConfigEnvironmentLoadFromEnvironmentFileEnabled = KandyApplication.getInstance().getStartPreferences().getBoolean("featureEnable_configEnvironment_load_from_enviroment_file", false);
                if(isConfigEnvironmentLoadFromEnvironmentFileEnabled){
                    ConfigStore.getManager(ConfigSyncState.SECOND_STATE).reloadAllStatic();
                }
                break;

            case MORE_SETTINGS_LOCATION_DEBUG:
                showLocationDebugScreen();
                break;

            // A sync starts here only for an enabled row and only when requestContactsPermissions
            // returns false. Code 5561 sends the permission result to onRequestPermissionsResult,
            // whose handler can run handleSyncAB from there.
            case MORE_SETTINGS_SYNC_AB:
                reportClickOnItem(entry);
                if(entry.isEnabled() && !ContactsManager.requestContactsPermissions(this, 5561)) {
                    handleSyncAB();
                }
                break;
            // Started for a result under its ordinal, so a language change with RESULT_OK rebuilds
            // the Settings list and its language label. IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW
            // is passed as false.
            case MORE_SETTINGS_LANGUAGE: {
                Intent selectNativeNameIntent = new Intent(this, LanguageSelectActivity.class);
                selectNativeNameIntent.putExtra("IS_OPEN_LAUNGUAGE_FROM_REGISTRATION_FLOW", false);
                startActivityForResult(selectNativeNameIntent, settingId.ordinal());
                break;
            }
            case REPLAY_TUTORIAL: {
                reportClickOnItem(entry);
                Intent startIntent = new Intent(this, TutorialActivity.class);
                startActivity(startIntent);
                break;
            }
            case USER_LIVE_SUPPORT: {
                reportClickOnItem(entry);
                ActivityIntentHelper.openUrl(this, "url_live_support");
                break;
            }
            case MORE_INFO_SUPPORT_BY_EMAIL: {
                reportClickOnItem(entry);
                sendContactUs();
                break;
            }
            // Shows the dialog with id 2000 through the Activity dialog API.
            case MORE_INFO_EXIT: {
                reportClickOnItem(entry);
                showDialog(2000);
                break;
            }
            case MORE_SETTINGS_MERGE_ACCOUNTS: {
                reportClickOnItem(entry);
                openURL("url_fringout_merge_accounts");
                break;
            }

            case MORE_SETTINGS_DEACTIVATE: {
                reportClickOnItem(entry);
                UiHelper.showDeactivateDialog(this);
                break;
            }

            case MORE_SETTINGS_SHOW_BLOCK_CONTACTS: {
                Intent blockContactsIntent = new Intent(this, BlockContactsActivity.class);
                startActivity(blockContactsIntent);
                break;
            }

            case MORE_INFO_SUPPORT_BY_CALL: {
                reportClickOnItem(entry);
                handleCallSupport();
                break;
            }

            // Send Log first asks for confirmation, and asks for storage permission as well if it
            // is missing.
            case MORE_ADDONS_SEND_LOG: {
                showConfirmUserSendLogsDialog(entry);
                break;
            }

            default:
                break;
        }
    }

    //  open web url
    private void openURL(String settingKey) {
        // settingKey names a FeatureConfig entry whose string is the URL. With no network, only
        // the dialog appears. Depending on feature_enable_use_app_webview_to_open_urls, the URL
        // either loads in WebViewActivity or goes to whatever app handles ACTION_VIEW; if no such
        // app exists, the error is only logged.
        if (!showNoNetworkDialogIfNeeded()) {
            if(FeatureConfig.getBoolean2("feature_enable_use_app_webview_to_open_urls")) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("WEB_URL", FeatureConfig.getString(settingKey));
                startActivity(intent);
            } else {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureConfig.getString(settingKey)));
                try {
                    startActivity(urlIntent);
                } catch (ActivityNotFoundException e) {
                    LogManager.logger.error("MainSettingsActivity:openURL " + e);
                }
            }
        }
    }

    /**
     * Fetches the SDK settings string through a() off the main thread and shows a loading dialog
     * meanwhile. The result is cast to String and shown in a WebView inside an alert, loaded as
     * application/json text with an empty base URL.
     */
    private void showKandyConfigDialog() {
        new AsyncTask() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(MainSettingsActivity.this, "", getString(R.string.loading));
            }

            @Override
            protected void onPostExecute(Object o) {
                String configuration = (String) o;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingsActivity.this);
                WebView wv = new WebView(MainSettingsActivity.this);
                wv.setWebChromeClient(new WebChromeClient());
                wv.getSettings().setJavaScriptEnabled(true);
                wv.loadDataWithBaseURL("", configuration, "application/json", "UTF-8", "");

                builder.setView(wv);
                builder.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return com.ixroto.kandy.api.KandySdk.getSettings().a();
            }
        }.execute(new Void[0]);
    }

    /**
     * Opens the timeline wallpaper screen, as handleBackground does.
     */
    private void handleTimelineWallPaperSettings() {
        LogManager.logger.debug("MainSettingsActivity:handleWallPaperSelectionSettings: ");
        Intent newIntent = new Intent(this, TimeLineWallpaperActivity.class);
        startActivity(newIntent);
    }

    /**
     * Needs both location permissions; without them it requests code 5554 and returns. The chosen
     * index is stored in location_debug_country and read back as a LocationDebugCountry ordinal,
     * so R.array.location_debug_countries must list the countries in the enum's order.
     */
    private void showLocationDebugScreen(){
        if (!PermissionUtils.checkAndRequestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5554)){
            LogManager.logger.error("Missing location permission");
            return;
        }
        SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainSettingsActivity.this);
        // When nothing is stored, this defaults to DEFAULT's ordinal, 0, which also preselects the
        // first list item.
        int itemPosition = startPreferences.getInt("location_debug_country", LocationDebugCountry.DEFAULT.ordinal());

        String itemText = "Your location ";
        // A stored override names that country: index 2 gives "Your location United States". At
        // DEFAULT, the title uses the detected country name, or the location description when the
        // country is null. It stays "Your location " when there is no permission or no manager.
        if (itemPosition != LocationDebugCountry.DEFAULT.ordinal()) {
            itemText = "Your location " + LocationDebugCountry.values()[itemPosition].toString();
        } else if (FringLocationManager.hasLocationPermission()) {
            FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
            if (locationManager != null) {
                String country = locationManager.getCountryName();
                itemText = "Your location " + (country == null ? locationManager.getLocationDescription() : country);
            }
        }

        builder.setCancelable(false);

        // add a list
        builder.setTitle(itemText);
        builder.setSingleChoiceItems(R.array.location_debug_countries, itemPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // Each pick is committed right away. With permission and a manager, it also
                // triggers an immediate location update.
                KandyApplication.getInstance().getStartPreferences().edit().putInt("location_debug_country", which).commit();
                dialog.dismiss();
                FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
                if (FringLocationManager.hasLocationPermission() && locationManager != null){
                    locationManager.sendLocationUpdate();
                }
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Lists the SDK manager's resolution names with the current index preselected. Tapping one
     * passes that string to changeResolution and closes the dialog.
     */
    private void showResolutionSelectionDialog() {
        final String[] items = KandySdkManager.getInstance().getResolutions();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.more_settings_select_video_resolution);
        builder.setSingleChoiceItems(items, KandySdkManager.getInstance().getResolutionIndex(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int value) {
                KandySdkManager.getInstance().changeResolution(items[value]);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void handleCustomAccount() {

        // This screen needs a created session; without one, a "server not connected" alert is
        // shown instead.
        final KandyApplication.ApplicationState currentSessionState = KandyApplication.getInstance().getApplicationState();
        if (currentSessionState != KandyApplication.ApplicationState.SESSION_CREATED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.server_not_connected_title);
            builder.setMessage(R.string.server_not_connected_message);
            builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The account sign-in goes with this user's own credentials.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("USER_ID", KandyApplication.getInstance().getUsername());
            loginIntent.putExtra("password", KandyApplication.getInstance().getPassword());
            startActivity(loginIntent);
        }
    }

    /**
     * Works in three stages. With no network, the dialog from showNoNetworkDialogIfNeeded ends it.
     * Without a session, it asks mMiniServerConnectionMonitor to connect and returns, and
     * onSessionCreated later calls this method again. With a session, it shows a confirmation
     * whose OK button sends one message.
     */
    private void handleTestMessage() {
        if(showNoNetworkDialogIfNeeded()) {
        	LogManager.logger.debug("MainSettingActivity:handleTestMessage not sending IM no network");
            return;
        }

        final KandyApplication.ApplicationState currentSessionState = KandyApplication.getInstance().getApplicationState();
        if (currentSessionState != KandyApplication.ApplicationState.SESSION_CREATED) {
            mMiniServerConnectionMonitor.ensureConnected(this);
            return;
        }

        final BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(-1);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {

                // The message is a single empty text/plain item. It goes to the echo user id from
                // resources under EOFEchoServiceId, with the contact resolved from that UserId.
                ArrayList<ChatMessageItem> arrayListMessages = new ArrayList<ChatMessageItem>();
                arrayListMessages.add(new ChatMessageItem("", "text/plain"));

                TServiceId tservice = TServiceId.EOFEchoServiceId;
                String echoUserId = getString(R.string.echo_call_user_id);
                UserId userId = new UserId(echoUserId, tservice);

                KandyApplication.getInstance().getImManager().sendMessage(tservice, ContactFactory.resolveContact(userId, null), arrayListMessages, null);
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.setMessageResId(R.string.test_sms_dialog_body);
        dialog.setShowCancel(false);

        // show can throw IllegalStateException when the fragment manager no longer accepts
        // transactions, for example after state has been saved. The exception is logged and no
        // dialog appears.
        try {
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
        	LogManager.logger.debug("MainSettingsActivity:showNoServerDialog failed to show dialog " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each check here is independent. The location-settings return sends an update only with
        // permission, a manager and an enabled provider. The message settings, language and admin
        // screens, started under their SettingItem ordinals, rebuild the main Settings list on
        // RESULT_OK.
        if(requestCode == ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK){
        	FringLocationManager locationManager = KandyApplication.getInstance().getLocationManager();
        	if (FringLocationManager.hasLocationPermission() && locationManager != null && locationManager.isLocationProviderEnabled()){
                locationManager.sendLocationUpdate();
            }
        }
        if (requestCode == SettingItem.MORE_SETTINGS_MESSAGE.ordinal() && resultCode == Activity.RESULT_OK) {
            refreshSettingsScreen(SettingItem.MORE_SETTINGS);
        }
        if (requestCode == SettingItem.MORE_SETTINGS_LANGUAGE.ordinal()
                && resultCode == Activity.RESULT_OK) {
            refreshSettingsScreen(SettingItem.MORE_SETTINGS);
        }
        if (requestCode == SettingItem.MORE_ADDONS_ADMIN_SETTINGS.ordinal()
                && resultCode == Activity.RESULT_OK) {
            refreshSettingsScreen(SettingItem.MORE_SETTINGS);
        }
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        setTitle(R.string.more_settings);
    }

    @Override
    protected void onPause() {
        // Leaving the screen aborts any log compression in progress and closes its dialog. The
        // interrupted worker then skips opening the send chooser.
        stopLogSending();
        super.onPause();
    }

    /**
     * Confirming reports CONFIRMED_DEACTIVATE to analytics when a reporter exists, then asks the
     * connection manager to deactivate the user. The second button only cancels the dialog.
     */
    private void showDeactivateWarrning() {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getResources().getString(R.string.deactivate_dlg_title));
        alert.setMessage(getResources().getString(R.string.deactivate_dlg_text));
        alert.setButton(getResources().getString(R.string.deactivate_ok_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsManager analyticsReporter = KandyApplication.getInstance().getAnalyticsReporter();
                if (analyticsReporter != null) {
                    analyticsReporter.sendEventByType(ReportCategory.USER_ACTIONS, CallEvent.CONFIRMED_DEACTIVATE, "", 0);
                }

            	KandyApplication.getInstance().getConnectionManager().deactivateUser(null, false, false);
            }
        });

        alert.setButton2(getResources().getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.show();
    }

    /**
     * Prepares the archive name and progress dialog, then starts LogCompressThread. It stops early
     * with a log entry if the app folder is unavailable, and with a toast as well if the current
     * log file is missing.
     */
    private void sendLog() {
		File folder = FileHelper.getAppMainFolder();
        if (folder == null) {
            LogManager.logger.error("MainSettingsActivity:sendLog Failed to get app main folder path");
            return;
        }
        File logFile = LogManager.logger.getFile();
        if (logFile == null || !logFile.exists()) {
            LogManager.logger.error("MainSettingsActivity:sendLog log file '" + logFile + "' not found");
            Toast.makeText(this, "log file not found", Toast.LENGTH_LONG).show();
            return;
        }

        // The main log's length sizes the progress bar, and the thread reports byte counts against
        // it.
        long length = logFile.length();
        // The archive goes straight into the app folder, which may not exist yet.
        folder.mkdirs();
        // zipFileName holds only the folder path with a trailing slash. The thread appends
        // logZipName and ".zip" to it.
        String zipFileName = folder.getAbsolutePath() + '/';

        // Characters other than letters, digits, underscore, dot and hyphen in the device model
        // become underscores, so "Pixel 6 Pro" gives "Pixel_6_Pro". The full name is model,
        // "-sampleapp-log-", the short version, "-", then the MM-dd-yyyy-HH-mm-ss timestamp.
        String deviceName = Pattern.compile("[^\\w\\.-]" ).matcher(Build.MODEL).replaceAll("_" );
        String timestamp = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss").format(new Date());
        String logZipName = deviceName + "-sampleapp-log-" + Constants.getShortVersion() + "-" + timestamp;

        // The dialog lives in a static field because the static progress handler, which only sees
        // static members, updates it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String name = KandyApplication.getInstance().getStringResource(R.string.app_name);
        String msg = KandyApplication.getInstance().getAppContext().getString(R.string.send_logs_compressing_title, name);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setTitle("Please Wait");
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax((int) length);
        // Cancelling the dialog aborts compression through stopLogSending.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopLogSending();
            }
        });
        mProgressDialog.show();

        // The thread is kept in a field so onPause and the dialog's cancel can interrupt it. The
        // static handler is passed in for progress messages.
        mCompressLogThread = new MainSettingsActivity.LogCompressThread(logFile, length, zipFileName, logZipName, mProgressHandler);
        mCompressLogThread.start();
	}

    /**
     * If the worker is still running, it shows an abort toast, interrupts the worker, and waits up
     * to 2,000 ms for it to end. The worker checks its interrupted flag between buffers and before
     * sending. The progress dialog is then dismissed and set to null.
     */
    private void stopLogSending() {
        if (mCompressLogThread != null && mCompressLogThread.isAlive()) {
            Toast.makeText(this, "Log sending aborted", Toast.LENGTH_LONG).show();
            mCompressLogThread.interrupt();
            try {
                mCompressLogThread.join(2000);
            } catch (InterruptedException e) {
				e.printStackTrace();
            }
        }
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    /**
     * Clears the log files through LogManager, then confirms with a one-button dialog.
     */
    private void clearFringLog() {
        LogManager.clearLogs();

        final BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.app_log_deleted_message);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        dialog.show(getSupportFragmentManager(), null);
    }

	/**
	 * Shares the finished zip through a chooser. The file goes as a FileProvider URI and the
	 * recipient comes from email_send_logs. The subject format gets the user name, short version,
	 * device description, OS release and build display, and the body is the zip's path.
	 */
	protected void sendFringLog(String logZipFileName) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("application/octet-stream");

        intent.putExtra(Intent.EXTRA_STREAM, FileHelper.toFileProviderUri(new File(logZipFileName)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FeatureConfig.getString("email_send_logs")});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_logs_subject),
                KandyApplication.getInstance().getUsername(), Constants.getShortVersion(), DeviceDetector.getDeviceDescription(), Build.VERSION.RELEASE, Build.DISPLAY));
        intent.putExtra(Intent.EXTRA_TEXT, logZipFileName);

		startActivity(Intent.createChooser(intent, String.format("Send %s log using:", getString(R.string.app_name))));
	}
    /**
     * Builds a support email to email_contactSupport whose subject ends with the short user name.
     * The name is empty when there is no current user or when SdkException is thrown.
     */
    protected void sendContactUs() {

        String shortUserName = "";
        UserId userId = CurrentUserId.getCurrentUserId();
        if (userId != null) {
            try {
                shortUserName = new com.ixroto.kandy.api.services.calls.UserAddress(userId.getName()).b();
            } catch (com.ixroto.kandy.api.d.SdkException e) {
                LogManager.logger.error("MainSettingsActivity:sendContactUs userId = " + userId.getName());
            }
        }

        final String[] TO = {FeatureConfig.getString("email_contactSupport")};

        String subject = getString(R.string.contact_us_email_subject) + shortUserName;
        Intent intent = EmailHelper.createEmailIntent(TO, subject, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The web-service base params are written as JSON to a settings file and attached. The
        // type and stream are set only after the write succeeds, so a failed write still sends the
        // email, just without the attachment.
        if (FeatureConfig.getBoolean2("featureEnable_send_config_file_in_contact_support_by_mail")){

            JsonWebServiceBaseParams configParams = null;
            File file = FileHelper.openSentFile(FileHelper.FolderType.SETTINGS, "data", FileHelper.FileExtensionType.json);
            OutputStream out = null;
            // The inner try handles failures while writing. The outer try catches an IOException
            // thrown by close in the finally block.
            try {
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    configParams = new JsonWebServiceBaseParams(1);
                    out.write(configParams.toJson().toString().getBytes());
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }catch (Exception e) {
					e.printStackTrace();
                    LogManager.logger.debug("MainSettingsActivity:sendContactUs faile to create log file");
                }
                finally {
                    if (out != null){
                        out.close();
                    }

                }
            } catch (IOException e) {
				e.printStackTrace();
            }
        }
        startActivity(Intent.createChooser(intent, getString(R.string.contact_us_chose_email_composer)));
    }

    /**
     * Started under the MORE_SETTINGS_MESSAGE ordinal, so onActivityResult rebuilds the list on
     * RESULT_OK and the download-policy label is refreshed.
     */
    private void handleMessageSettings() {
        Intent newIntent = new Intent(this, MessageSettingsActivity.class);
        startActivityForResult(newIntent, SettingItem.MORE_SETTINGS_MESSAGE.ordinal());
    }

    private void handleBackground() {
        Intent newIntent  = new Intent (this,TimeLineWallpaperActivity.class);
        startActivity(newIntent);
    }

    /**
     * Without a created session, shows the "server not connected" alert; with a session, it does
     * nothing further.
     */
    private void handleSipSettings() {
        final KandyApplication.ApplicationState currentSessionState = KandyApplication.getInstance().getApplicationState();
        if (currentSessionState != KandyApplication.ApplicationState.SESSION_CREATED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.server_not_connected_title);
            builder.setMessage(R.string.server_not_connected_message);
            builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Appends account rows to the given list and hides the footer. The rows are an optional
     * sub-header, the custom account row, the buy-credit row (only when both fring-out calling and
     * in-app purchase are enabled) and the fring-in row. onUserInfoUpdate passes mAlSettings
     * directly, so these rows are added after whatever the list already holds.
     */
    private void initMyAccountSection(@NonNull ArrayList<SettingsEntry> alSettings) {
        setTitle(R.string.more_my_account);
        // The account sub-header needs both the balance display and sub-headers switched on.
        if (FeatureConfig.getBoolean2("featureShow_balance_in_settings") && FeatureConfig.getBoolean2("featureShow_main_settings_subheaders")) {
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER,
                    SettingItem.MORE_MY_ACCOUNT, getString(R.string.more_my_account), ""));
        }
        // -------- CustomAccount -----------------
        if (FeatureConfig.getBoolean2("featureShow_customAccountScreen")) {
        alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_CUSTOM_ACCOUNT, getString(R.string.more_setting_custom_account), ""));
        }

        // -------- MyAccount -----------------
        if (FeatureConfig.getBoolean2("featureEnable_fringoutCall") 
        		&& FeatureConfig.getBoolean2("featureEnable_inAppPurchase")) {
        	String item1 = getString(R.string.more_my_account_fring_out);

            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_MY_ACCOUNT_MY_ACCOUNT, item1, ""));
        }

        if(FeatureConfig.getBoolean2("featureShow_fringInTabInSettings")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_MY_ACCOUNT_FRING_IN, getString(R.string.more_my_account_fring_in), ""));
        }
        if (footerViewLogOut != null) {
            footerViewLogOut.setVisibility(View.GONE);
        }
}

    /**
     * Marks the Diagnostics sub-screen for onBackPressed and adds one action row for each allowed
     * test.
     */
    private void initDiagnosticsSection(@NonNull ArrayList<SettingsEntry> alSettings) {
        mIsInDiagnostics = true;
        setTitle(R.string.more_setting_diagnostics);

        if (FeatureConfig.getBoolean2("featureShow_main_settings_subheaders")) {
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_SETTINGS_DIAGNOSTICS, getString(R.string.more_setting_diagnostics), ""));
        }
        if(FeatureConfig.getBoolean2("diagnosticTool_allowCallTest")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_TEST_CALL, getString(R.string.more_setting_test_call), ""));
        }
        if(FeatureConfig.getBoolean2("diagnosticTool_allowSMSTest")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_TEST_MESSAGE, getString(R.string.more_setting_test_message), ""));
        }
        if (FeatureConfig.getBoolean2("diagnosticTool_allowNetworkQualityTest")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_NETWORK_DIAGNOSTICS, getString(R.string.more_setting_network_diagnostics), ""));
        }
    }

    /**
     * Builds the main list by appending flag-gated rows in a fixed order. The footer is shown, and
     * then resortItems may reorder everything from config. Checkbox rows take their initial states
     * from the same preference keys and defaults that onCheckBoxClicked reads.
     */
    private void initSettingsSection(@NonNull ArrayList<SettingsEntry> alSettings) {
        setTitle(R.string.more_settings);
        boolean isShowSubheader = FeatureConfig.getBoolean2("featureShow_main_settings_subheaders");
        SharedPreferences mSharedPreferences = KandyApplication.getInstance().getStartPreferences();

        if (isShowSubheader){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_SETTINGS, getString(R.string.more_settings_header), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_voicemail_greeting")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_VOICEMAIL_GREETING, getString(R.string.more_settings_voicemail_greeting), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_syncAddressBook")){
            SettingsEntry item = new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_SYNC_AB, getString(R.string.more_settings_sync_ab), "");
            mSharedPreferences = KandyApplication.getInstance().getStartPreferences();
            boolean checked = mSharedPreferences.getBoolean("SYNC_AB_ENABLED", true);
            item.setChecked(checked);
            alSettings.add(item);
            LogManager.logger.debug("CommandManager:initMyAccountSection: syncAB created");
            // Position recorded at insertion; handleSyncAB and mBuddyListObserver look it up again before use.
            mSyncAddressBookIndex = alSettings.size() -1;
        }

        // Debug mode adds tool rows. The "user:" and "Env:" rows are labels that reuse
        // MORE_ADDONS_ADMIN_SETTINGS, so tapping them also opens admin settings.
        if (FeatureConfig.isDebugMode()){
            if (isShowSubheader){
                alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_ADDONS, getString(R.string.more_addons), ""));
            }
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_ADMIN_SETTINGS, getString(R.string.more_addons_admin), ""));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_GET_KANDY_CONFIGURATION, getString(R.string.more_addons_get_kandy_sdk_config), ""));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_SET_SCREEN_RESOLUTION, getString(R.string.more_settings_select_video_resolution), ""));
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_ADDONS_SWITCH_WEB_RTC_LOGS_STATE, getString(R.string.more_addons_switch_webrtc_logs_state), "", mSharedPreferences.getBoolean("WEB_RTC_LOGS_STATE", com.ixroto.kandy.api.KandySdk.getSettings().c())));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_ADMIN_SETTINGS, "user: " + KandyApplication.getInstance().getUsername(), ""));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_ADMIN_SETTINGS, "Env: " + FeatureConfig.getString("configEnvironment"), ""));
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_CONFIGURATION, getString(R.string.more_addons_open_config_list), ""));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_USE_INTERNAL_CONFIGURATION, getString(R.string.more_addons_use_internal_configuration), ""));
        }

        if (privacyMenuNeeded()) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_PRIVACY, getString(R.string.settings_privacy), ""));
        }

        // language
        if (FeatureConfig.getBoolean2("featureShow_languageSelection")) {
            // The label shows the stored USER_SELECTED_LANGUAGE, falling back to the server
            // default. "automatic" gets its own string, and any other code is turned into text by
            // LanguageSelectActivity.
            String defaultLangFromServer = FeatureConfig.getString("default_app_language");
            String userSelectedLanguage = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE", defaultLangFromServer);

            String languageLabel;
            if (userSelectedLanguage.equals("automatic")){
                languageLabel = getString(R.string.select_language_automatic);
            } else {
                languageLabel = LanguageSelectActivity.getLanguageText(this, userSelectedLanguage);
            }
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_LANGUAGE
                    ,getString(R.string.more_setting_language)
                    ,languageLabel
            ));
        }

        // Notifications is the only row in this section added with no condition.
        alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_NOTIFICATION, getString(R.string.more_setting_notification), ""));

        if (FeatureConfig.getBoolean2("featureShow_sip")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_SIP, getString(R.string.more_setting_sip), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_mergeAccounts")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_MERGE_ACCOUNTS, getString(R.string.more_setting_merge_accounts), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_showOldBuddies")) {
            final ContactManager commConnection = KandyApplication.getInstance().getCommConnection();
            // The old-buddies toggle appears only when a contact manager exists and has at least
            // one buddy.
            if (commConnection != null && commConnection.getBuddies().size() > 0) {
                Boolean showOldBuddies = mSharedPreferences.getBoolean("ShowOldBuddies", DEFAULT_SHOW_OLD_BUDDIES);
                alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_SHOW_OLD_BUDDIES, getString(R.string.more_setting_show_old_buddies), "", showOldBuddies));
            }
        }

        if (FeatureConfig.getBoolean2("featureShow_block_caller_id_selection")){
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_BLOCK_CALLER_ID, getString(R.string.more_setting_block_caller_id), "", isBlockCallerId()));
        }

        FeatureConfig.getBoolean2("featureshow_block_home_call_selection");
        FeatureConfig.getBoolean2("featureShow_change_originator_number");

        if (FeatureConfig.getBoolean2("featureShow_wifiOnlySelect_v2")){

            // Uses the same key and default as the click handler, so the row shows exactly the
            // state a click will flip.
            boolean isCellularDataEnabled = mSharedPreferences.getBoolean("UseCellularDataStatus", !FeatureConfig.getBoolean2("featureEnable_wifiOnly"));
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT
                    ,getString(R.string.more_setting_wifi_only_select)
                    ,getString(R.string.more_setting_wifi_only_select_desc)
                    ,isCellularDataEnabled));
        }

        if (FeatureConfig.getBoolean2("featureShow_hiddenContactsSelect")){

            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_HIDDEN_CONTACTS_SELECT, getString(R.string.more_setting_show_hidden_contacts), "", isHiddencContactsCheckboxShouldBeChecked()));
        }

        if (FeatureConfig.getBoolean2("featureShow_lastSeenSelect")) {
            
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_LAST_SEEN_SELECT, getString(R.string.more_setting_show_last_seen), "", isLastSeenCheckboxShouldBeChecked()));
        }
        
        // Diagnostics appears when any of the three tests is allowed. Its checked flag is false
        // only when cellularData_disableDiagnostics is on and the device is on mobile data; for
        // example, the flag on with mobile connected gives false.
        boolean shouldShowDiagnostics = FeatureConfig.getBoolean2("diagnosticTool_allowCallTest") || FeatureConfig.getBoolean2("diagnosticTool_allowSMSTest") || FeatureConfig.getBoolean2("diagnosticTool_allowNetworkQualityTest"); 
        if (shouldShowDiagnostics) {
            SettingsEntry item = new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_DIAGNOSTICS, getString(R.string.more_setting_diagnostics), "");
            boolean isEnabled = !FeatureConfig.getBoolean2("cellularData_disableDiagnostics") || !AndroidDeviceConnectivityMonitor.isMobileConnected();
            item.setChecked(isEnabled);
            LogManager.logger.debug("MainSettingsActivity:initSettingsSection ConfigParams.getBooleanConfigParam(ConfigParams.CELLULAR_DATA_DISABLE_DIAGNOSTICS)=" + FeatureConfig.getBoolean2("cellularData_disableDiagnostics"));
            LogManager.logger.debug("MainSettingsActivity:initSettingsSection AndroidDeviceConnectivityMonitor.isConnectedToCellularNetwork()=" + AndroidDeviceConnectivityMonitor.isMobileConnected());

            alSettings.add(item);
        }

        if (FeatureConfig.getBoolean2("featureEnable_show_location_debug_screen") || FeatureConfig.isDebugMode()){
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_LOCATION_DEBUG,
                    getString(R.string.location_debug_screen_setting_item_title), getString(R.string.location_debug_screen_setting_item_desc)
                    ));
        }

        if (FeatureConfig.getBoolean2("feature_show_tapJoy")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_START_TAPJOY_ADD, "show tapjoy ad", ""));
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_GET_TAPJOY_POINTS, "get tapjoy points", ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_enable_logs_settings_section")) {
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_ADDONDS_ENABLE_LOGS, getResources().getString(R.string.more_addons_enable_logs), "", FeatureConfig.isLogsEnabled()));
        }

        // Send and Clear Log appear when logging is on or its toggle row is shown, and in addition
        // either the send-logs flag is on or debug mode is active.
        boolean isLoggingEnabled = FeatureConfig.isLogsEnabled() || FeatureConfig.getBoolean2("featureShow_enable_logs_settings_section");
        if (isLoggingEnabled && (FeatureConfig.getBoolean2("featureShow_send_logs_in_settings") || FeatureConfig.isDebugMode())) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_SEND_LOG, getString(R.string.more_addons_send_log), ""));
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_ADDONS_CLEAR_LOG, getString(R.string.more_addons_clear_log), ""));
        }
        // Block Contacts
        if (FeatureConfig.getBoolean2("featureEnable_block_contact")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_SHOW_BLOCK_CONTACTS, getString(R.string.more_settings_show_block_contact_list), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_deactivate_in_settings_section")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_SETTINGS_DEACTIVATE, getString(R.string.more_settings_deactivate), ""));
        }
        if (isShowSubheader){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_MEDIA_DOWNLOAD_SUB_TITLE, getString(R.string.message_settings_auto_download), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_message_settings_in_settings_section")) {
            // The row title follows the SDK chat download policy. ALL, WIFI and NONE each pick a
            // label, and any other value keeps the generic messages title.
            final com.ixroto.kandy.api.services.d.DownloadPolicy type = com.ixroto.kandy.api.KandySdk.getServices().getChat().a().c();
            String messages = getString(R.string.more_setting_messages);

           // --- auto download ---
            switch (type) {
                case ALL:
                    messages = getString(R.string.message_settings_media_all);
                    break;
                case WIFI:
                    messages = getString(R.string.message_settings_media_wifi);
                    break;
                case NONE:
                    messages = getString(R.string.message_settings_media_manual);
                    break;
                default:
                    break;
            }

            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_MESSAGE,
                    messages, ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_timelineWallpaper")) {

            if (isShowSubheader) {
                alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_BACKGROUND_SUB_TITLE, getString(R.string.more_setting_background_subtitle), ""));

            }
            String backgroundValue = getString(R.string.more_setting_wallpaper);
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_BACKGROUND, backgroundValue, ""));
        }

        if (isShowSubheader){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_INFO_SUB_TITLE, getString(R.string.more_info), ""));
        }

        if(FeatureConfig.getBoolean2("featureShow_help_faq_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_faq")))
        {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_HELP, getString(R.string.more_info_help_faq), ""));
        }

        if(FeatureConfig.getBoolean2("featureShow_privacy_terms_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_privacy"))) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_PRIVACY, getString(R.string.more_info_privacy), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_terms_and_conditions_in_settings")){
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_TERMS_AND_CONDITIONS, getString(R.string.more_info_terms_and_conditions), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_web_sessions")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_WEB, getString(R.string.more_info_web), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_my_account_in_settings")){

            // This flag adds an account sub-header and buy-credit row whether or not
            // featureShow_main_settings_subheaders is on.
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_MY_ACCOUNT, getString(R.string.more_my_account), ""));
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_MY_ACCOUNT_MY_ACCOUNT, getString(R.string.more_my_account_fring_out), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_imprint_item_in_settings")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_SETTINGS_IMPRINT, getString(R.string.more_settings_imprint), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_about_in_settings")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_ABOUT, getString(R.string.more_info_about), ""));
        }
        
        if(FeatureConfig.getBoolean2("feature_show_support_section_in_settings")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.USER_LIVE_SUPPORT, getString(R.string.menu_support_title), ""));
        }

        if (isShowSubheader && isShowSupportSubtitle()){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_INFO_SUPPORT, getString(R.string.menu_support_title), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_contactSupportByMail")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_INFO_SUPPORT_BY_EMAIL, getString(R.string.menu_support_by_mail), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_contactSupportByCall")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_INFO_SUPPORT_BY_CALL, getString(R.string.menu_support_by_call), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_sendLocationtoServer_setting")) {
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_ADDONDS_ENABLE_LOCATION_REPORT, getString(R.string.contact_quick_location), ""));
            SharedPreferences preferences = KandyApplication.getInstance().getPersistencePreferences();
            // The stored location-report flag is ANDed with the current permission and written
            // back, so a revoked permission turns it off before the checkbox row is built. The
            // sub-header above uses the same SettingItem as this checkbox.
            boolean isSendLocationEnabled = preferences.getBoolean("featureEnable_sendLocationtoServer", false) && FringLocationManager.hasLocationPermission();
            preferences.edit().putBoolean("featureEnable_sendLocationtoServer", isSendLocationEnabled).commit();
            alSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_ADDONDS_ENABLE_LOCATION_REPORT, getString(R.string.more_addons_enable_location_report), "", isSendLocationEnabled));
        }
        
        if (footerViewLogOut != null) {
            footerViewLogOut.setVisibility(View.VISIBLE);
        }
        // resort settings entries
        resortItems(alSettings);
    }

    /**
     * The support sub-header in the Settings list appears when mail or call support is on, or when
     * the FAQ row would appear because its flag is on and url_faq is non-empty.
     */
    private boolean isShowSupportSubtitle(){

        if (FeatureConfig.getBoolean2("featureShow_contactSupportByMail")){
            return true;
        }
        if (FeatureConfig.getBoolean2("featureShow_contactSupportByCall")){
            return true;
        }
        if(FeatureConfig.getBoolean2("featureShow_help_faq_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_faq"))) {
            return true;
        }

        return false;
    }
    /**
     * Reorders entries by the names in feature_settings_ordered_items and returns whether an order
     * list existed. For each name that maps to a SettingItem, the last entry with that item moves
     * to the new list; unknown names are skipped. Leftover entries are logged and appended in
     * their original order. Example: [A, B, C] with order [C, A] becomes [C, A, B].
     */
    private boolean resortItems(@NonNull ArrayList<SettingsEntry> alSettings){
        ArrayList<String> newOrder = FeatureConfig.getStringList("feature_settings_ordered_items");
        if (newOrder.isEmpty()){
            return false;
        }
        ArrayList<SettingsEntry> orderedItems = new ArrayList<SettingsEntry>();
        Iterator<String> iterator = newOrder.iterator();
        while(iterator.hasNext()){
            String keyOrig = iterator.next();
            SettingItem settingItem = SettingItem.fromString(keyOrig);
            if(settingItem.equals(SettingItem.UNKNOWN)){
                continue;
            }
            // The scan runs from the end, so when a sub-header and a later row share an item, one
            // listed name moves the later row. The sub-header moves only if the same name is
            // listed again.
            for (int i = alSettings.size() -1; i >= 0; i--){
                SettingsEntry element = alSettings.get(i);
                SettingItem key = element.getSettingItem();
                if (settingItem.equals(key)){

                    alSettings.remove(element);
                    orderedItems.add(element);
                    break;
                }
            }
        }
        if (alSettings.size() > 0){
        	LogManager.logger.warn("MainSettingsActivity:resortItems : unsortedItems list should be empty aftrer sorting. Something went wrong or configuration file data is wrong");
            orderedItems.addAll(alSettings);
        }
        alSettings.clear();
        alSettings.addAll(orderedItems);
        return true;
    }

    /**
     * Marks the Privacy sub-screen for onBackPressed. The read-receipt row shows ProfileManager's
     * current allowance and appears only when chat and read reports are both enabled. The footer
     * is hidden.
     */
    private void initPrivacySettingsSection(@NonNull ArrayList<SettingsEntry> alSettings) {
        mIsInPrivacySettings=true;
        setTitle(R.string.settings_privacy);
        if (readReceiptNeeded()) {
            SettingsEntry item = new SettingsEntry(ParamViewType.CHECKBOX
                    ,SettingItem.MORE_SETTINGS_PRIVACY_READ_RECEIPTS
                    ,getString(R.string.settings_privacy_read_receipts)
                    ,getString(R.string.settings_privacy_read_receipts_desc)
                    ,ProfileManager.getInstance().isReadNotificationAllowed()
            );
            item.setChecked(ProfileManager.getInstance().isReadNotificationAllowed());
            alSettings.add(item);
        }

        if (footerViewLogOut != null) {
            footerViewLogOut.setVisibility(View.GONE);
        }
    }


    /**
     * Privacy has only one possible row, so the menu is needed exactly when read receipts are.
     */
    private boolean privacyMenuNeeded(){
        return false || readReceiptNeeded();
    }
    private boolean readReceiptNeeded()  {
        return (FeatureConfig.getBoolean2("featureEnable_fringChat")
                && FeatureConfig.getBoolean2("featureEnable_chat_read_report") );
    }

    /**
     * Builds the Info list from flags and hides the footer. An About row is always added. If
     * url_info_about is empty, it is MORE_INFO_ABOUT, which opens AboutActivity; otherwise it is
     * MORE_INFO_ABOUT_URL, which opens that URL. The support sub-header appears only when both
     * mail and call support are shown.
     */
    private void initInfoSection(@NonNull ArrayList<SettingsEntry> alSettings) {

        setTitle(R.string.more_info);

        if (FeatureConfig.getBoolean2("featureShow_main_settings_info_header")){
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_HEADER, getString(R.string.main_settings_info_header_title), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_main_settings_subheaders")){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_INFO, getString(R.string.more_info), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_version_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.KEY_VALUE, SettingItem.MORE_INFO_VERSION, getString(R.string.more_info_version), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_status_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.KEY_VALUE, SettingItem.MORE_INFO_STATUS, getString(R.string.more_info_status), ""));
        }

        if(FeatureConfig.getBoolean2("featureShow_help_faq_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_faq"))) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_HELP, getString(R.string.more_info_help_faq), ""));
        }

        if (FeatureConfig.getBoolean2("featureShow_tutorialPages")){
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.REPLAY_TUTORIAL, getString(R.string.tutorial_replay), ""));
        }

        boolean isMailSupport = FeatureConfig.getBoolean2("featureShow_contactSupportByMail");
        boolean isCallSupport = FeatureConfig.getBoolean2("featureShow_contactSupportByCall");
        if (isMailSupport && isCallSupport){
            alSettings.add(new SettingsEntry(ParamViewType.SUB_HEADER, SettingItem.MORE_INFO_SUPPORT, getString(R.string.menu_support_title), ""));
        }
        if (isMailSupport){
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_INFO_SUPPORT_BY_EMAIL, getString(R.string.menu_support_by_mail), ""));
        }
        if (isCallSupport){
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_INFO_SUPPORT_BY_CALL, getString(R.string.menu_support_by_call), ""));
        }

        if (FeatureConfig.getBoolean2("profileScreen_showAdditionalDetails")){
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_ADDITIONAL_DETAILS, getString(R.string.additional_details_title), ""));
        }
        
        if (FeatureConfig.getBoolean2("featureShow_exit_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.ACTION, SettingItem.MORE_INFO_EXIT, getString(R.string.menu_exit), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_request_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_REQUEST, getString(R.string.more_info_request), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_rate_us_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_RATE_US, getString(R.string.more_info_rate_us), ""));
        }
        if (TextUtils.isEmpty(FeatureConfig.getString("url_info_about"))) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_ABOUT, getString(R.string.more_info_about), ""));
        } else {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_ABOUT_URL, getString(R.string.more_info_about), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_terms_and_conditions_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_TERMS_AND_CONDITIONS, getString(R.string.more_info_terms_and_conditions), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_agreement_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_AGREEMENT, getString(R.string.more_info_agreemant), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_privacy_terms_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_privacy"))) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_PRIVACY, getString(R.string.more_info_privacy), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_transaction_law_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION, SettingItem.MORE_INFO_TRANSACTION_LAW, getString(R.string.more_info_transaction_law), ""));
        }
        if (FeatureConfig.getBoolean2("featureShow_consumer_protection_rules_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION,SettingItem.MORE_INFO_CONSUMER_PROTECTION_RULES
                    ,getString(R.string.more_info_consumer_protection_rules),""
            ));
        }

        if (FeatureConfig.getBoolean2("featureShow_recommended_apps_in_info")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION,SettingItem.MORE_INFO_RECOMMENDED_APPS
                    ,getString(R.string.more_info_recommended_apps),""
            ));
        }

        if (FeatureConfig.getBoolean2("featureShow_corporate_sign")) {
            alSettings.add(new SettingsEntry(ParamViewType.NAVIGATION,SettingItem.MORE_INFO_CORPORATE_SIGN
                    ,getString(R.string.more_info_corporate_sign),""
            ));
        }
        if (footerViewLogOut != null) {
            footerViewLogOut.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an address-book sync unless the no-network dialog appears. While the sync runs, the
     * sync row is unchecked and SYNC_AB_ENABLED is committed as false. mBuddyListObserver is
     * registered before the UPDATE_ADDRESS_BOOK command runs, so it is already listening when the
     * sync finishes and can restore both.
     */
    private void handleSyncAB() {
        if(showNoNetworkDialogIfNeeded()) {
            return;
        }

        // -1 means the current list has no sync row.
        mSyncAddressBookIndex = findSyncAddressBookIndex();
        if(mSyncAddressBookIndex >=0) {
            mAlSettings.get(mSyncAddressBookIndex).setChecked(false);
        }

        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", false).commit();

        String waitMsg = getString(R.string.more_settings_sync_ab_progrees_text);
        showTransparentDialog(waitMsg);
        KandyApplication.getInstance().getCommConnection().addListener(mBuddyListObserver);
        CommandManager.getInstance().execute(CommandManager.CommandType.UPDATE_ADDRESS_BOOK.toString());
        settingsListAdapter.notifyDataSetChanged();
    }
    /**
     * Position of the sync row in mAlSettings, or -1. It is looked up again before each use
     * because rebuilds and resorting move rows.
     */
    private int mSyncAddressBookIndex = -1;

    /**
     * Linear search for the first MORE_SETTINGS_SYNC_AB entry; returns -1 when the current section
     * has none.
     */
    private int findSyncAddressBookIndex() {
        for (int i = 0; i < mAlSettings.size(); i++) {
            if (mAlSettings.get(i).getSettingItem() == SettingItem.MORE_SETTINGS_SYNC_AB) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes itself on its first onSyncFinished, so each registration handles a single sync. It
     * then closes the wait dialog, checks the row again, commits SYNC_AB_ENABLED as true, and
     * refreshes the list on the UI thread.
     */
    @NonNull
    private ContactManager.EmptyContactsListener mBuddyListObserver = new ContactManager.EmptyContactsListener() {

        @Override
        public void onSyncFinished() {
            KandyApplication.getInstance().getCommConnection().removeListener(this);
            dismissTransparentDialog();
            mSyncAddressBookIndex = findSyncAddressBookIndex();
            if(mSyncAddressBookIndex >= 0) {
                mAlSettings.get(mSyncAddressBookIndex).setChecked(true);
            }
            KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();

            notifyDataSetChangedOnUI();
        }
    };
    /**
     * Maps the same intent extra as initSettingsList onto the navigation menu. My Account and
     * Settings have their own sections; every other value, Info included, maps to SUB_SECTION. The
     * extra must be present.
     */
    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        Intent intent = getIntent();
        if (intent.getStringExtra("more_settings_section").equals("more_my_account_item")){
            return NavigationMenuFragment.MenuSection.MORE_MY_ACCOUNT;
        } else if (intent.getStringExtra("more_settings_section").equals("more_settings_item")){
            return NavigationMenuFragment.MenuSection.MORE_SETTINGS;
        } else{
            return NavigationMenuFragment.MenuSection.SUB_SECTION;
        }
    }

    public void onUserInfoUpdate(UserInfo userProfile) {
        initMyAccountSection(mAlSettings);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    	// Runs for start-preference writes, including this activity's own. The Wi-Fi-only,
    	// strategy and diagnostics keys rebuild the main Settings list. BLOCK_CALLER_ID, when the
    	// change-originator row is configured, collapses that row when blocked and rebuilds it
    	// with an expand animation when unblocked. featureEnable_logs does the same for Send Log,
    	// collapsing it when logs turn off.
    	LogManager.logger.verbose("MainSettingsActivity:onSharedPreferenceChanged key=" + key);
        if ("featureEnable_wifiOnly".equals(key) || "wifiOnly_strategyMethod".equals(key)
                || "cellularData_disableDiagnostics".equals(key)) {
            LogManager.logger.debug("MainSettingsActivity:onSharedPreferenceChanged location strategy updated");
            refreshSettingsScreen(BaseSettingsActivity.SettingItem.MORE_SETTINGS);
        }
        if (FeatureConfig.getBoolean2("featureShow_change_originator_number")
                && ("BLOCK_CALLER_ID".equals(key))) {
            boolean isOn = isBlockCallerId();
            animateItemPreferences(SettingItem.MORE_SETTINGS_CHANGE_ORIGINATOR_NUMBER, isOn, SettingItem.MORE_SETTINGS);
        }
        if("featureEnable_logs".equals(key)){
            boolean isLogsEnabled = FeatureConfig.isLogsEnabled();
            animateItemPreferences(SettingItem.MORE_ADDONS_SEND_LOG, !isLogsEnabled, SettingItem.MORE_SETTINGS);
        }
    }

    /**
     * When isOn is true, each matching entry whose row view is found starts the collapse animation
     * and is removed from mAlSettings. getChildAt uses on-screen child positions, so a row is
     * found only at that visible index. After the animation's duration the section is rebuilt;
     * when isOn is false, setAnimationNeeded first marks the item so it animates back in.
     */
    private void animateItemPreferences(final SettingItem changedItem, final boolean isOn, @NonNull final SettingItem refreshItem){
        Animation collapse = AnimationUtils.loadAnimation(this, R.anim.collapse_item);
        final ListView lvSettings = (ListView) findViewById(R.id.lvSettings);
        for (int i = 0; i < mAlSettings.size(); i++){
            SettingsEntry settingsEntry = mAlSettings.get(i);
            if (settingsEntry.getSettingItem().equals(changedItem) && isOn){
                View item = lvSettings.getChildAt(i);
                if (item != null) {
                    item.startAnimation(collapse);
                    mAlSettings.remove(i);
                }
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isOn) {
                    setAnimationNeeded(changedItem, true);
                }
                refreshSettingsScreen(refreshItem);
            }
        }, collapse.getDuration());
    }


    /**
     * The up arrow appears only when settings are not hosted in the action bar. Pressing it goes
     * through onBackPressed.
     */
    @Override
    protected void setActionBar() {
        super.setActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            boolean isSettingsInActionBar = FeatureConfig.isSettingsInActionBar();
            actionBar.setDisplayHomeAsUpEnabled(!isSettingsInActionBar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true when initInfoSection would add no row besides About and the optional info
     * header or sub-header, checking the same flags and URL conditions. Any newly gated Info row
     * must be checked here too, or this method will keep returning true for a fuller Info screen.
     */
    public static boolean isInfoContainOnlyAboutScreen(){
        if(FeatureConfig.getBoolean2("featureShow_help_faq_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_faq"))) {
            return false;
        }
        if(FeatureConfig.getBoolean2("featureShow_privacy_terms_links_in_info") && !TextUtils.isEmpty(FeatureConfig.getString("url_privacy"))) {
            return false;
        }
        if (FeatureConfig.getBoolean2("featureShow_tutorialPages")){
            return false;
        }
        boolean isMailSupport = FeatureConfig.getBoolean2("featureShow_contactSupportByMail");
        boolean isCallSupport = FeatureConfig.getBoolean2("featureShow_contactSupportByCall");
        if (isMailSupport && isCallSupport) {
            return false;
        }
        if (isMailSupport) {
            return false;
        }
        if (isCallSupport) {
            return false;
        }

        if (FeatureConfig.getBoolean2("featureShow_exit_in_info")) {
            return false;
        }
        if (FeatureConfig.getBoolean2("profileScreen_showAdditionalDetails")) {
            return false;
        }

        if (FeatureConfig.getBoolean2("featureShow_version_in_info")) {
            return false;
        }

        if (FeatureConfig.getBoolean2("featureShow_status_in_info")) {
            return false;
        }

        if (FeatureConfig.getBoolean2("featureShow_request_in_info")) {
            return false;
        }

        if (FeatureConfig.getBoolean2("featureShow_rate_us_in_info")) {
            return false;
        }
        
        if (FeatureConfig.getBoolean2("featureShow_terms_and_conditions_in_info")) {
            return false;
        }
        
        if (FeatureConfig.getBoolean2("featureShow_transaction_law_in_info")) {
            return false;
        }
        if (FeatureConfig.getBoolean2("featureShow_agreement_in_info")) {
            return false;
        }
        if (FeatureConfig.getBoolean2("featureShow_consumer_protection_rules_in_info")) {
            return false;
        }
        if (FeatureConfig.getBoolean2("featureShow_recommended_apps_in_info")) {
            return false;
        }
        if (FeatureConfig.getBoolean2("featureShow_corporate_sign")) {
            return false;
        }


        return true;
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState newState) {
        // The status row is updated only when the Info status row is configured. The base class
        // always receives the state change.
        if (FeatureConfig.getBoolean2("featureShow_status_in_info")) {
            handleApplicationState(newState);
        }
        super.onApplicationStateChanged(newState);

    }
    /**
     * Posts refreshList to the UI thread; the sync observer uses this after a sync finishes.
     */
    private void notifyDataSetChangedOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag starts true and is cleared by any denied result. An empty grantResults array,
        // which an interrupted request delivers, therefore counts as granted.
        boolean isPermissionsGranted = true;
        switch (requestCode) {
            case 5554:
                for (int result : grantResults){
                    if (result == PackageManager.PERMISSION_DENIED){
                        isPermissionsGranted = false;
                        break;
                    }
                }
                // The pending box is cleared before the replay. If onCheckBoxClicked still finds a
                // permission missing, changeLocationReport can then store the box again for the
                // next result.
                if (isPermissionsGranted && moreAddonsEnableLocationReport != null){
                    CompoundButton pendingLocationReport = moreAddonsEnableLocationReport;
                    moreAddonsEnableLocationReport = null;
                    onCheckBoxClicked(pendingLocationReport);
                } else {
                    moreAddonsEnableLocationReport = null;
                }
                break;

            case SEND_LOGS_REQUEST:
                for (int result : grantResults){
                    if (result == PackageManager.PERMISSION_DENIED){
                        isPermissionsGranted = false;
                        break;
                    }
                }
                // A granted storage permission reopens the send-logs confirmation without an
                // entry, so no click is reported for it.
                if (isPermissionsGranted){
                    showConfirmUserSendLogsDialog(null);
                }
                // falls through to the contacts permission handling
            case 5561:
                // ContactsManager decides from the results whether to run handleSyncAB. Results
                // from the send-logs storage request also arrive here.
                ContactsManager.handlePermissionResult(this, permissions, grantResults, new Runnable() {
                    @Override
                    public void run() {
                        handleSyncAB();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void handleNetworkDiagnostics() {
    }

    /**
     * An inner class, so it can reach the activity through runOnUiThread and
     * MainSettingsActivity.this. It writes one zip holding up to five log files and reports
     * progress through the handler passed in.
     */
    private final class LogCompressThread extends Thread {
        private File sourceFile;
        private long sourceLength;
        private String zipBaseName;
        private String logName;
        private Handler progressHandler;

        public LogCompressThread(File sourceFile, long sourceLength, String zipBaseName, String logName, Handler progressHandler) {
            this.sourceFile = sourceFile;
            this.sourceLength = sourceLength;
            this.zipBaseName = zipBaseName;
            this.logName = logName;
            this.progressHandler = progressHandler;
        }

        @Override
        public void run() {
            // zipBaseName ends with "/", so this resolves to the app folder plus logName plus
            // ".zip".
            final String zipFileName = zipBaseName + logName + ".zip";

            ZipOutputStream out = null;
            FileInputStream logIn = null;
            try {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(zipFileName))));
                // Uses the highest deflate level, which costs more CPU time but gives a smaller
                // attachment.
                out.setLevel(Deflater.BEST_COMPRESSION);
                out.setMethod(ZipOutputStream.DEFLATED);

                int logIndex = 0;
                // Visits the main log and the rotated files with suffixes .1 to .4, skipping any
                // that do not exist. Entries are named logName plus ".log", then ".log.1", and so
                // on.
                while (logIndex < 5) {
                    String logSuffix;
                    if (logIndex > 0) {
                        logSuffix = "." + logIndex;
                    }
                    else {
                        logSuffix = "";
                    }
                    File log = new File(sourceFile.getAbsolutePath() + logSuffix);
                    if (log.exists()) {
                        logIn = new FileInputStream(log);
                        ZipEntry ze = new ZipEntry(logName + ".log" + logSuffix);
                        out.putNextEntry(ze);

                        // only the tail of the log beyond the size limit is packed
                        long logSize = Math.max(0, sourceLength - LOG_SIZE_LIMIT_BYTES);
                        // bytesCopied starts at the skipped count, so reported progress picks up
                        // from that position. The skip count comes from the main log's length and
                        // is applied to each file in turn. With a 20,000,000-byte main log, every
                        // file starts with a skip of 4,271,360 bytes.
                        long bytesCopied = 0;
                        if (logSize > 0) {
                            bytesCopied = logIn.skip(logSize);
                        }
                        byte[] buff = new byte[1024];
                        int bytesRead;
                        // Copying stops at end of file, on interruption, or once bytesCopied has
                        // passed sourceLength. After each chunk of up to 1,024 bytes, the running
                        // count, cast to int, is posted in arg1 to the progress handler.
                        while (!isInterrupted() && (bytesRead = logIn.read(buff)) != -1 && bytesCopied <= sourceLength) {
                            bytesCopied += bytesRead;
                            out.write(buff, 0, bytesRead);
                            Message msg = progressHandler.obtainMessage();
                            msg.arg1 = (int) bytesCopied;
                            progressHandler.sendMessage(msg);
                        }

                        // Each entry is closed and its stream released before the next file.
                        // Setting logIn to null means the finally block closes only a stream that
                        // an error left open.
                        out.closeEntry();
                        logIn.close();
                        logIn = null;
                    }
                    logIndex += 1;
                }
                out.flush();
                out.finish();
            }
            catch (IOException e) {
				e.printStackTrace();
                LogManager.logger.error("MainSettingsActivity:sendFringLog error compressing log file " + e.toString());
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainSettingsActivity.this, "Error compressing log file", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
						e.printStackTrace();
                    }
                }
                if (logIn != null) {
                    try {
                        logIn.close();
                    } catch (IOException e) {
						e.printStackTrace();
                    }
                }
            }
            // An interrupted run skips sending even if the zip was completed. Otherwise the
            // chooser is opened on the UI thread with the finished zip.
            if(!isInterrupted()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendFringLog(zipFileName);
                    }
                });
            }
        }
    }

    /**
     * toString returns the lowercase config value. displayItem compares config strings against it,
     * so "icon" and "text" must match the FeatureConfig values exactly.
     */
    public enum RightDescriptionType {
        NONE("none"),
        ICON("icon"),
        TEXT("text");

        String type;
        RightDescriptionType(String type){
            this.type=type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * location_debug_country stores these ordinals, and DEFAULT's ordinal 0 means no override.
     * toString gives the label used in the location debug title. Inserting or reordering constants
     * changes what stored indexes mean, and the order must stay in step with
     * R.array.location_debug_countries.
     */
    public enum LocationDebugCountry
    {
        DEFAULT{
            @NonNull
            @Override
            public String toString(){return "Current Location";}
        },
        FRANCE{
            @NonNull
            @Override
            public String toString(){return "France";}
        },
        US{
            @NonNull
            @Override
            public String toString(){return "United States";}
        },
        CANADA{
            @NonNull
            @Override
            public String toString(){return "Canada";}
        },
        UK{
            @NonNull
            @Override
            public String toString(){return "United Kingdom";}
        },
        DOM{
            @NonNull
            @Override
            public String toString(){return "DOM";}
        },


        CHINA{
            @NonNull
            @Override
            public String toString(){return "China";}
        },
        INDIA{
            @NonNull
            @Override
            public String toString(){return "India";}
        },

        UNKNOWN{
            @NonNull
            @Override
            public String toString(){return "Unknown";}
        }
    }
}
