/*
 * Builds the notification settings screen on top of BaseSettingsActivity. initSettingsList fills
 * the rows from the stored chat-beep and chat-vibrate preferences, plus a ringtone picker row when
 * a feature flag is on. displayItem inflates each row and tags it with its SettingsEntry, so the
 * click handlers can read the entry back. Checkbox clicks flip the matching preference, and a
 * click on the picker row asks the RingtonePresenter to launch the picker. The picked URI comes
 * back through onActivityResult, goes to the presenter, and the whole list is rebuilt so the row
 * shows the new title.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsatix.AppPreferences;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RingtonePlayer;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SettingsEntry;
import com.talsatix.ui.settings.ParamViewType;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.tortanor.ui.ringtone.ActivityHooks;
import com.tortanor.ui.ringtone.RingtonePresenter;

import java.util.ArrayList;

/**
 * Activity for setting notification related parameters.
 */
public class NotificationSettingsActivity extends BaseSettingsActivity implements ActivityHooks.ResultStarter {

    /**
     * Shared player instance; initSettingsList reads its current ringtone title for the picker
     * row.
     */
    private RingtonePlayer ringtoneManager;
    /**
     * Holds this activity as its result starter from onCreate until onDestroy clears it.
     */
    private RingtonePresenter presenter;
    private FrameLayout sideMenuButtonFrame;

    @Override
    protected void onDestroy() {
        // Drops the presenter's reference to this activity before the base teardown runs.
        presenter.clearStarter();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because initSettingsList dereferences ringtoneManager when the
        // picker flag is on, so it must exist before any list building.
        ringtoneManager = RingtonePlayer.getInstance();
        presenter = new RingtonePresenter(ringtoneManager);
        presenter.setStarter(this);

        super.onCreate(savedInstanceState);

        // The side menu button is hidden and the action bar's up arrow is shown in its place.
        sideMenuButtonFrame = (FrameLayout) findViewById(R.id.side_menu_btn_frame);
        sideMenuButtonFrame.setVisibility(View.GONE);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void initSettingsList(@NonNull ArrayList<SettingsEntry> mAlSettings) {
        final AppPreferences preferences = KandyApplication.getInstance().getFringersManager();
        // Rows, in order: a header, two checkboxes seeded from the current preferences, a second
        // header, then the optional picker row, whose boolean is also taken from getChatBeep.
        mAlSettings.add(new SettingsEntry(ParamViewType.HEADER, SettingItem.MORE_SETTINGS_NOTIFICATION, getString(R.string.more_setting_notification), ""));
        mAlSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_TONES, getString(R.string.more_settings_conversation_tones), getString(R.string.more_settings_conversation_tones_details), preferences.getChatBeep()));
        mAlSettings.add(new SettingsEntry(ParamViewType.CHECKBOX, SettingItem.MORE_SETTINGS_NOTIFICATION_MESSAGE_VIBRATE, getString(R.string.more_settings_message_vibrate), "", preferences.getChatVibrate()));
        mAlSettings.add(new SettingsEntry(ParamViewType.HEADER, SettingItem.MORE_SETTINGS_NOTIFICATION, getString(R.string.more_settings_conversation_ringtone), ""));
        LogManager.logger.debug("NotificationsSettingsPresenter:isRingtonePickerEnabled: ");
        // With the flag off, the second header is still added but has no row under it.
        if (FeatureConfig.getBoolean("featureEnable_ringtone_picker_for_calls")) {
            mAlSettings.add(new SettingsEntry(ParamViewType.PICKER, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE, getString(R.string.more_settings_conversation_ringtone), ringtoneManager.getRingtoneTitle(), preferences.getChatBeep()));

        }
    }

    @Override
    protected void handleOnItemSelected(@NonNull View pView, BaseSettingsActivity.SettingItem pSettingItem) {
        SettingsEntry settingsItem = (SettingsEntry) pView.getTag();
        // Taps on headers are ignored and are not reported.
        if (settingsItem.isSectionHeader()) {
            return;
        }
        reportClickOnItem(settingsItem);
        // Only the ringtone row has an action; other items are reported and nothing more happens.
        switch (pSettingItem) {
            case MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE:
                presenter.launchPicker();
                break;

        }
    }

    @Override
    protected View displayItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry pItem) {
        // Inflated without a parent; the tag set below is what handleOnItemSelected and
        // onCheckBoxClicked cast back to SettingsEntry.
        View item = inflater.inflate(R.layout.settings_item, null);

        // set the text
        TextView textView = (TextView) item.findViewById(R.id.tvSettingTitle);
        textView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        textView.setText(pItem.getTitle());
        setDescriptionText(item, pItem.getDescription());
        item.setTag(pItem);

        return item;
    }

    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.NOTIFICATION_SETTINGS;
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        mTitleFragment.setTitle(getString(R.string.more_setting_notification));
    }


    @Override
    protected void onCheckBoxClicked(@NonNull CompoundButton compoundButton) {
        SettingsEntry settingsItem = (SettingsEntry) compoundButton.getTag();
        // Reads the stored value, writes its negation, then sets the checkbox to that negation: if
        // chat beep is true, it is saved as false and the box is unchecked. Any other item leaves
        // checkBoxStatus false, so its box is set to checked.
        Boolean checkBoxStatus = false;
        CompoundButton settingCheckBox = (CompoundButton) compoundButton.findViewById(R.id.ivSettingsCheckBox);
        AppPreferences preferences = KandyApplication.getInstance()
                .getFringersManager();

        switch (settingsItem.getSettingItem()) {
            case MORE_SETTINGS_NOTIFICATION_CONVERSATION_TONES:
                checkBoxStatus = preferences.getChatBeep();
                preferences.setChatBeep(!checkBoxStatus);
                break;

            case MORE_SETTINGS_NOTIFICATION_MESSAGE_VIBRATE:
                checkBoxStatus = preferences.getChatVibrate();
                preferences.setChatVibrate(!checkBoxStatus);
                break;
        }

        // The entry is toggled as well so the model matches the view when rows are redrawn.
        settingsItem.toggle();
        settingCheckBox.setChecked(!checkBoxStatus);
    }


    private void setDescriptionText(@NonNull View item, @NonNull String desc) {
        TextView view = (TextView) item.findViewById(R.id.tvSettingDesc);
        if (view != null) {
            view.setText(desc);
            // An empty description hides the view, so rows with "" take no space for it.
            view.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            LogManager.logger.debug("description = null");
        }
    }

    /**
     * Rebuilds from a fresh list, then adapter, then list view, then notifies, so the picker row
     * picks up the new ringtone title.
     */
    public void refreshNotificationSettingsScreen() {
        mAlSettings = new ArrayList<SettingsEntry>();
        initSettingsList(mAlSettings);
        setupSettingsListAdapter();
        initListView();
        settingsListAdapter.notifyDataSetChanged();
        closeMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    /*
     * If the resultCode is from Tone selection, then set the tone uri
     */
        if (resultCode == RESULT_OK) {
            // Only an OK result with request code 4 and non-null data is handled; data is read
            // before the URI is passed on, so a null intent is never dereferenced.
            if ((null != data) && (requestCode == 4)) {
                Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                presenter.onRingtonePicked(ringtoneUri);
                refreshNotificationSettingsScreen();
            }
        }
    }
}
