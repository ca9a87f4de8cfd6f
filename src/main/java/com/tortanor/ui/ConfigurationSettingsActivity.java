/*
 * Lists every feature configuration parameter in the order of FeatureConfig.getSortedParams() and
 * lets the user override its value in the start preferences. Checkbox rows toggle a stored boolean
 * directly in onCheckBoxClicked. Other rows open a dialog whose input type follows the parameter
 * type; its OK button passes a new entry to the ConfigurationListener created in onCreate. The
 * listener parses the text for the parameter type, commits it and refreshes the list, so the
 * dialog depends on onCreate having run first.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.ConfigParam;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SettingsEntry;
import com.talsatix.ui.settings.ParamViewType;
import com.talsatix.ui.SystemUtils;
import com.talsatix.ui.topbar.NavigationMenuFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * A simple class for configuration override.
 */
public class ConfigurationSettingsActivity extends BaseSettingsActivity {

    /**
     * Created in onCreate by initConfigurationListener and called from the dialog's OK button.
     */
    @Nullable
    private ConfigurationListener mConfigurationListener = null;

    public interface ConfigurationListener {
        void saveSetting(SettingsEntry entry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initConfigurationListener();
    }

    @Override
    protected void initSettingsList(@NonNull final ArrayList<SettingsEntry> settingsList) {

        for (Map.Entry<String, ConfigParam> configParamEntry : FeatureConfig.getSortedParams()) {
            final ConfigParam configParam = configParamEntry.getValue();
            final String key = configParamEntry.getKey();
            // Parameters of type NONE keep an empty value, which setDescriptionText turns into a
            // hidden description line.
            String value = "";

            if (configParam.getType() != ConfigParam.ParamType.NONE) {
                value = configParam.toString();
            }

            // Only BOOLEAN parameters can be checked. Example: a BOOLEAN whose text is "true"
            // gives value "true" and checked; an INT holding 5 gives value "5" and unchecked.
            boolean isChecked = (configParam.getType() == ConfigParam.ParamType.BOOLEAN) && Boolean.parseBoolean(configParam.toString());
            LogManager.logger.debug(key + " : " + value);

            settingsList.add(new SettingsEntry(configParam.getViewType(), SettingItem.SETTINGS_CONFIG, key, value, isChecked));

        }
    }

    public void initConfigurationListener(){
        mConfigurationListener = new ConfigurationListener() {
            @Override
            public void saveSetting(@NonNull SettingsEntry entry) {
                KandyApplication app = KandyApplication.getInstance();
                SharedPreferences.Editor editor = app.getStartPreferences().edit();
                String key = entry.getKey();

                // The preference is stored under the entry's key, and the parameter's type picks
                // the put method.
                ConfigParam param = FeatureConfig.getParam(key);
                String value = entry.getValue();

                int paramType = param.getType();
                // Numbers are parsed before anything is written. An INT entry of "abc" throws,
                // which is logged and returns, so nothing is committed and the list is not
                // refreshed.
                try {
                    if (paramType == ConfigParam.ParamType.INT) {
                        editor.putInt(key, Integer.parseInt(value));
                    } else if (paramType == ConfigParam.ParamType.FLOAT) {
                        editor.putFloat(key, Float.parseFloat(value));
                    }
                } catch (NumberFormatException e) {
                    LogManager.logger.debug("invalid value for " + key + " : " + value);
                    return;
                }
                // Booleans go through Boolean.parseBoolean, so any text other than true (in any
                // letter case) is stored as false. Strings are stored unchanged. Other types reach
                // commit with nothing put.
                if (paramType == ConfigParam.ParamType.BOOLEAN) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (paramType == ConfigParam.ParamType.STRING) {
                    editor.putString(key, value);
                }

                // commit() writes synchronously before refreshList() redraws the rows.
                editor.commit();
                refreshList();
            }
        };
    }

    @Override
    protected void handleOnItemSelected(@NonNull final View view, final SettingItem item) {
        SettingsEntry se = (SettingsEntry) view.getTag();
        // Checkbox rows are handled by onCheckBoxClicked; any other tagged row opens the edit
        // dialog.
        if((se != null)  && (se.getViewType() != ParamViewType.CHECKBOX)) {
            createConfigurationDialog(se).show();
        }
    }

    @Override
    protected View displayItem(@NonNull final LayoutInflater inflater, @NonNull final SettingsEntry sectionEntry) {
        final View listItem = inflater.inflate(R.layout.settings_item, null);
        final TextView headerTextView = (TextView) listItem.findViewById(R.id.tvSettingTitle);
        headerTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        headerTextView.setText(sectionEntry.getKey());

        setDescriptionText(listItem, sectionEntry.getValue());
        // The entry is stored as the row's tag so that handleOnItemSelected and onCheckBoxClicked
        // can read it back from the view.
        listItem.setTag(sectionEntry);
        return listItem;
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        mTitleFragment.setTitle(getString(R.string.more_addons_configuration));
    }

    @Override
    protected void onCheckBoxClicked(@NonNull final CompoundButton checkbox) {
        SharedPreferences sp = KandyApplication.getInstance().getStartPreferences();
        SharedPreferences.Editor editor = sp.edit();
        SettingsEntry se = (SettingsEntry) checkbox.getTag();

        final String key = se.getKey();
        // The toggle is based on the stored preference (default the parameter's current value),
        // not on the checkbox. se.toggle() keeps the shown entry in step with it.
        boolean boolValue = sp.getBoolean(key, Boolean.parseBoolean(FeatureConfig.getParam(key).toString()));
        // toggle the value
        editor.putBoolean(key, !boolValue);
        // commit() finishes before the adapter is notified, so the redrawn row matches the stored
        // preference.
        editor.commit();
        se.toggle();
        settingsListAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        // No navigation section is returned for this screen.
        return null;
    }

    private void setDescriptionText(@NonNull final View view, @NonNull final String descriptionText) {

        final TextView descriptionTextView = (TextView) view.findViewById(R.id.tvSettingDesc);
        if (null != descriptionTextView) {
            descriptionTextView.setText(descriptionText);
            // Empty text hides the description view completely instead of leaving a blank line.
            descriptionTextView.setVisibility(descriptionText.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            LogManager.logger.debug("description = null");
        }
    }

    private void changeCheckboxState(@NonNull final CompoundButton checkbox, boolean checked) {
        checkbox.setChecked(checked);
    }

    public AlertDialog createConfigurationDialog(@NonNull final SettingsEntry configEntry) {
        View v = getLayoutInflater().inflate(R.layout.configuration_dialog, null);
        TextView keyTextView = (TextView) v.findViewById(R.id.configuration_key);
        TextView typeTextView = (TextView) v.findViewById(R.id.configuration_type);
        final EditText valueEditText = (EditText) v.findViewById(R.id.configuration_value);

        // The dialog shows the key, the type name and the entry's current text as the starting
        // value.
        ConfigParam configParam = FeatureConfig.getParam(configEntry.getKey());
        keyTextView.setText(configEntry.getKey());
        typeTextView.setText(configParam.getTypeName());
        valueEditText.setText(configEntry.getValue());

        // The input type follows the parameter type: INT gets a number keyboard, FLOAT a decimal
        // number keyboard, and anything else plain text.
        int inputType = InputType.TYPE_CLASS_TEXT;
        int paramType = configParam.getType();
        if (paramType == ConfigParam.ParamType.INT) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (paramType == ConfigParam.ParamType.FLOAT) {
            inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        }

        valueEditText.setInputType(inputType);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = valueEditText.getText().toString();
                SystemUtils.hideKeyboard((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE), new View[]{valueEditText});
                // Empty input is ignored. Otherwise a new entry with the same view type, setting
                // item and key carries the new text to the listener. The keyboard is hidden on
                // both buttons.
                if (value.length() > 0) {
                    SettingsEntry se = new SettingsEntry(configEntry.getViewType(), configEntry.getSettingItem(), configEntry.getKey(), value);
                    mConfigurationListener.saveSetting(se);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemUtils.hideKeyboard((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE), new View[]{valueEditText});
            }
        });

        // The dialog is returned without being shown; handleOnItemSelected calls show() on it.
        return builder.create();
    }

}
