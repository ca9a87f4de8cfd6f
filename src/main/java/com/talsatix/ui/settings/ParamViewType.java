package com.talsatix.ui.settings;

/**
 * How a settings row or a configuration parameter is shown and edited.
 */
public final class ParamViewType {
    /** A section title. */
    public static final int HEADER = 0;
    /** A title inside a section. */
    public static final int SUB_HEADER = 1;
    /** Opens another screen. */
    public static final int NAVIGATION = 2;
    /** Runs an action on tap. */
    public static final int ACTION = 3;
    /** An on/off value. */
    public static final int CHECKBOX = 4;
    /** Opens a picker for the value. */
    public static final int PICKER = 5;
    /** A value typed in the row. */
    public static final int EDIT_TEXT = 6;
    /** A title with a read-only value. */
    public static final int KEY_VALUE = 7;
    /** One value out of a list. */
    public static final int LIST = 8;

    private ParamViewType() {
    }
}
