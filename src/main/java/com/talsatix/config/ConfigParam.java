package com.talsatix.config;

import android.content.SharedPreferences;

import com.talsatix.ui.settings.ParamViewType;

/**
 * One configuration parameter, stored in the start preferences under its key. The subclasses
 * read and write the value in their own type.
 */
public abstract class ConfigParam {

    /** The value kinds; the parser picks how to read a JSON value by it. */
    public static final class ParamType {
        public static final int NONE = 0;
        public static final int BOOLEAN = 1;
        public static final int INT = 2;
        public static final int FLOAT = 3;
        public static final int STRING = 4;
        public static final int LONG = 5;
        /** A JSON array of strings, kept as a comma separated list. */
        public static final int ARRAY_STRING = 6;
        public static final int STRING_LIST = ARRAY_STRING;
        /** A JSON array of objects, kept as its text. */
        public static final int JSON_ARRAY = 7;
        public static final int OBJECT_ARRAY = JSON_ARRAY;
        /** A JSON object, kept as its text. */
        public static final int JSON_OBJECT = 8;
        public static final int JSON = JSON_OBJECT;

        private ParamType() {
        }
    }

    /** The preference key, also the parameter's name in the configuration. */
    protected final String key;

    /**
     * Whether a value from the configuration replaces one already stored (see
     * ConfigurationParser).
     */
    public final boolean enabled;

    protected ConfigParam(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    public final String getKey() {
        return key;
    }

    /** The stored value in the parameter's type. */
    public abstract Object getValue();

    /** Writes the value unless one is stored already and overwrite is false. */
    public abstract void saveValue(Object value, boolean overwrite, SharedPreferences.Editor editor);

    /** One of {@link ParamType}. */
    public abstract int getType();

    /** The type's name as the configuration screen lists it. */
    public String getTypeName() {
        switch (getType()) {
            case ParamType.BOOLEAN:
                return "boolean";
            case ParamType.INT:
                return "int";
            case ParamType.FLOAT:
                return "float";
            case ParamType.STRING:
                return "string";
            case ParamType.LONG:
                return "long";
            case ParamType.ARRAY_STRING:
                return "string list";
            case ParamType.JSON_ARRAY:
                return "json array";
            case ParamType.JSON_OBJECT:
                return "json object";
            default:
                return "none";
        }
    }

    /**
     * How the configuration screen shows the parameter: a row whose tap opens the value's edit
     * dialog (ConfigurationSettingsActivity.createConfigurationDialog).
     */
    public int getViewType() {
        return ParamViewType.PICKER;
    }
}
