/*
 * Carries a shared geographic position as a chat message with no file behind it: a Location plus a
 * map zoom level. fromJson and toJson move these values to and from JSON on top of the base
 * message fields. The media store hooks return null or do nothing, so no content query is made.
 * The size is fixed at 0 and never counts as over the limit.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.LocationMessage;
import com.ixroto.kandy.provider.KandyProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationMessageData extends BaseMessageData implements LocationMessage {
    /**
     * getLocation returns this object itself, so changes a caller makes show up in the next
     * toJson; fromJson also writes into this same object.
     */
    private Location location;
    /**
     * Starts at 7 and changes only when media_map_zoom is present in the JSON.
     */
    private int mapZoom;

    /**
     * Uses a null destination and an empty Location, so fromJson has an object to write
     * coordinates into.
     */
    public LocationMessageData() {
        this(null, new Location(KandyProvider.class.getSimpleName()));
    }

    /**
     * Constructor of the class
     *
     * @param desSipId   The destination of the message
     * @param location   Location object
     */
    public LocationMessageData(final String desSipId, final Location location) {
        super(desSipId);
        // A fixed mime type marks the content as a location rather than a file.
        this.mimeType = "location/utm";
        this.location = location;
        this.mapZoom = 7;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public long getSize() {
        // A location has no payload bytes to count.
        return 0;
    }

    @Override
    protected String[] getProjection() {
        // The null projection, table and selection, together with the empty loadFromCursor, keep
        // this type out of media store queries.
        return null;
    }

    @Override
    protected Uri getContentUri() {
        return null;
    }

    @Override
    protected String getMessageType() {
        return null;
    }

    @Override
    protected void loadFromCursor(Cursor cursor) {
    }

    @Override
    public void fromJson(final JSONObject messageObj) {
        // Each key is read on its own; a missing one logs a warning and keeps the current value,
        // so a message without media_map_zoom keeps zoom 7.
        super.fromJson(messageObj);
        try {
            this.location.setLatitude(messageObj.getDouble("location_latitude"));
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyLocationMessageData", "initFromJson: " + e.getLocalizedMessage());
        }
        try {
            this.location.setLongitude(messageObj.getDouble("location_longitude"));
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyLocationMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            // Accuracy is narrowed from the JSON double to the float that Location stores.
            this.location.setAccuracy((float) messageObj.getDouble("media_accuracy"));
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyLocationMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.mapZoom = messageObj.getInt("media_map_zoom");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyLocationMessageData", "initFromJson: " + e.getLocalizedMessage());
        }
    }

    @Override
    public JSONObject toJson() {
        // Unlike image messages, coordinates are written even when zero. Coordinates and accuracy
        // are written when there is a location; zoom is written on every call.
        final JSONObject messageObj = super.toJson();
        if (this.location != null) {
            try {
                messageObj.put("location_latitude", this.location.getLatitude());
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyLocationMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
            try {
                messageObj.put("location_longitude", this.location.getLongitude());
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyLocationMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
            try {
                messageObj.put("media_accuracy", this.location.getAccuracy());
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyLocationMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        try {
            messageObj.put("media_map_zoom", this.mapZoom);
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyLocationMessageData", "toJson:  " + e.getLocalizedMessage(), e);
        }
        return messageObj;
    }

    @Override
    public ContentType getContentType() {
        // Location content, with no backing file and no size limit.
        return ContentType.LOCATION;
    }

    @Override
    public boolean isFileBacked() {
        return false;
    }

    @Override
    public boolean exceedsSizeLimit() {
        return false;
    }
}
