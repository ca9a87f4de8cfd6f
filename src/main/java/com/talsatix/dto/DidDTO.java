/*
 * Record for one DID of a user, holding its color, label, expiration, status, default flag and
 * hidden flag. It is filled from a Cursor row or from a JSON object with a metadata section, and
 * any field not found keeps its default. toContentValues writes it back for storage. DEFAULT_LABEL
 * is read from resources when the class loads.
 */
package com.talsatix.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class DidDTO {

    /**
     * Resolved during class initialization, so the application instance and its context must exist
     * before DidDTO is first touched.
     */
    public static final String DEFAULT_LABEL = KandyApplication.getInstance().getAppContext().getString(R.string.default_label);

    public UserId userId;
    public String did;
    public String color = "#aaaaaa";
    public String label = "DID";
    /**
     * Stays -1 when no expiration is read. A JSON object without the key gives 0 through optLong.
     */
    public long expiration = -1;
    public boolean isDefault = false;
    /** A DID whose metadata marks it hidden gets no label in the contact list. */
    public boolean hidden = false;
    /**
     * -1 until read from a cursor. toContentValues does not write it.
     */
    public long id = -1;
    @NonNull
    public DidStatus status = DidStatus.NONE;

    public DidDTO() {
        /*Nothing to do here*/
    }

    /**
     * A failed userId parse is logged and leaves userId null. Other columns are read only when
     * getColumnIndex is positive, except _ID, which is read when its index is not negative, as an int.
     */
    public DidDTO(@NonNull final Cursor cursor) {

        try {
            this.userId = new UserId(cursor.getString(cursor.getColumnIndex("userId")));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (cursor.getColumnIndex("did") > 0) {
            this.did = cursor.getString(cursor.getColumnIndex("did"));
        }
        if (cursor.getColumnIndex("color") > 0) {
            this.color = cursor.getString(cursor.getColumnIndex("color"));
        }
        if (cursor.getColumnIndex("data_1") > 0) {
            // data_1 holds the expiration and data_2 holds the status string.
            this.expiration = cursor.getLong(cursor.getColumnIndex("data_1"));
        }
        if (cursor.getColumnIndex("data_2") > 0) {
            this.status = DidStatus.fromString(cursor.getString(cursor.getColumnIndex("data_2")));
        }
        if (cursor.getColumnIndex("label") > 0) {
            this.label = cursor.getString(cursor.getColumnIndex("label"));
        }
        if (cursor.getColumnIndex("isDefault") > 0) {
            // Stored as an integer, where only 1 counts as default.
            this.isDefault = cursor.getInt(cursor.getColumnIndex("isDefault")) == 1;
        }
        if (cursor.getColumnIndex(BaseColumns._ID) >= 0) {
            this.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        }


    }

    /**
     * When the metadata color key is absent, the JSONException is caught and the default grey
     * stays. "violett" maps to a fixed hex value. Any other string is kept only if
     * Color.parseColor accepts it, so "red" is stored as is, while "#12345" becomes chartreuse. A
     * missing purpose keeps the label "DID".
     */
    public DidDTO(UserId contact, String did, @Nullable final JSONObject object) {
        this.userId = contact;
        this.did = did;
        if (object != null) {
            final JSONObject metadata = object.optJSONObject("metadata");
            if (metadata != null) {
                try {
                    final String colorString = metadata.getString("color");
                    LogManager.logger.debug("DidDTO:DidDTO billing user did color: " + colorString);
                    if (colorString.equalsIgnoreCase("violett")) {
                        this.color = "#EE82EE";
                    } else {
                        try {
                            Color.parseColor(colorString);
                            this.color = colorString;
                        } catch (IllegalArgumentException ex) {
                            //default color used
                            LogManager.logger.error("DidDTO:DidDTO billing user did color parse error details: " + ex.getLocalizedMessage());
                            ex.printStackTrace();
                            this.color = "#7FFF00"; //chartreuse
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                this.hidden = metadata.optBoolean("hidden");
                try {
                    this.label = metadata.getString("purpose");
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            // Expiration and status are read from the top-level object, not from metadata. A
            // missing status gives an empty string and therefore NONE.
            this.expiration = object.optLong("expiration");
            this.status = DidStatus.fromString(object.optString("status"));
        }
    }

    @NonNull
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        if (this.userId != null) {
            values.put("userId", userId.toString());
        }
        values.put("did", did);
        values.put("color", color);
        values.put("data_1", expiration);
        values.put("data_2", status.mValue);
        values.put("label", label);
        values.put("isDefault", isDefault);
        return values;
    }

    @Override
    public String toString() {
        return "DidDTO " +
            "[did=" + did +
            ", label=" + label +
            ", expiredDate=" + expiration +
            ", stringHexColor=" + color +
            ", isDefault=" + isDefault +
            "]";
    }

    public enum DidStatus {
        /**
         * These strings are the stored and JSON forms of each status; fromString matches them.
         */
        NONE("None"), ON_HOLD("hold"), ACTIVE("active"), EXPIRED("expired");
        private String mValue;

        DidStatus(final String value) {
            this.mValue = value;
        }

        @NonNull
        public static DidStatus fromString(final String value) {
            DidStatus result = NONE;
            for (DidStatus v : values()) {
                if (v.mValue.equalsIgnoreCase(value)) {
                    return v;
                }
            }
            LogManager.logger.error("DidDTO:fromString didnt find status for value=" + value);
            return result;
        }
    }


}
