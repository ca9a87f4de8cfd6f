package com.talsatix.ui;

import android.support.annotation.NonNull;

import com.talsatix.ui.settings.ParamViewType;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;

/**
 * One row of a settings list: its ParamViewType, the setting it stands for, a title (the key of
 * a configuration row) and a description (its value). A check box row keeps its checked state;
 * any other row is enabled while "checked", so a row busy with its action (e.g. an address book
 * sync) is shown dimmed and ignores taps.
 */
public class SettingsEntry {

    /**
     * The row layout that BaseSettingsActivity draws.
     */
    public enum Type {
        SUBTITLE,
        ITEM,
        EXPANDABLE,
        GREEN_TITLE_EXPANDABLE,
        CHECK_BOX,
        FRINGIN_ITEM,
        KEY_VALUE,
        EDIT_TEXT
    }

    private final int viewType;
    private final SettingItem settingItem;
    private final String title;
    private final String description;
    private boolean checked;
    private boolean lastInSection;

    public SettingsEntry(int viewType, SettingItem settingItem, String title, String description) {
        this(viewType, settingItem, title, description, true);
    }

    public SettingsEntry(int viewType, SettingItem settingItem, String title, String description, boolean checked) {
        this.viewType = viewType;
        this.settingItem = settingItem;
        this.title = title;
        this.description = description == null ? "" : description;
        this.checked = checked;
    }

    public int getViewType() {
        return viewType;
    }

    @NonNull
    public Type getType() {
        switch (viewType) {
            case ParamViewType.HEADER:
            case ParamViewType.SUB_HEADER:
                return Type.SUBTITLE;
            case ParamViewType.CHECKBOX:
                return Type.CHECK_BOX;
            case ParamViewType.KEY_VALUE:
                return Type.KEY_VALUE;
            case ParamViewType.EDIT_TEXT:
                return Type.EDIT_TEXT;
            default:
                return Type.ITEM;
        }
    }

    public SettingItem getSettingItem() {
        return settingItem;
    }

    public String getTitle() {
        return title;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    /**
     * A configuration row shows the parameter's key as its title.
     */
    public String getKey() {
        return title;
    }

    /**
     * A configuration row shows the parameter's value as its description.
     */
    @NonNull
    public String getValue() {
        return description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }

    public boolean isEnabled() {
        return viewType == ParamViewType.CHECKBOX || checked;
    }

    /**
     * A row other than a check box is loading while it is not enabled.
     */
    public boolean isLoading() {
        return !isEnabled();
    }

    public boolean isSectionHeader() {
        return viewType == ParamViewType.HEADER || viewType == ParamViewType.SUB_HEADER;
    }

    public void setLastInSection() {
        lastInSection = true;
    }

    /**
     * The last row of a section draws no separator line.
     */
    public boolean hasSeparator() {
        return !lastInSection;
    }
}
