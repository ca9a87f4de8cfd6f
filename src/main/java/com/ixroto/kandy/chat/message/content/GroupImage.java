/*
 * Describes an image attachment. On construction, the MediaMessage constructor resolves the URI
 * and calls the queryMedia override here. That override queries the MediaStore images table for
 * the file columns and the image columns together, and hands the cursor to loadFromCursor. The
 * constructor then reads the pixel dimensions from the file header. fromJson and toJson move these
 * fields to and from a JSON message, where -1 (and 0 for some fields) means unknown and the key is
 * left out.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.provider.KandyProvider;
import com.ixroto.kandy.util.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupImage extends MediaMessage implements ImageMessage {
    /**
     * Pixel dimensions, stored under media_width_pixels and media_height_pixels; -1 marks unknown
     * and keeps the key out of toJson.
     */
    protected long width;
    protected long height;
    protected String description;
    /**
     * Created lazily by loadFromCursor or fromJson; while it stays null, toJson writes no
     * coordinates.
     */
    protected Location location;
    /**
     * Comes from the DATE_TAKEN column or the media_date_taken key.
     */
    protected long dateTaken;
    /**
     * Stored under media_orientation_degrees; -1 marks unknown.
     */
    protected int orientation;

    /**
     * @param desSipId   The destination of the message
     * @param uri        Content Uri
     */
    public GroupImage(String desSipId, Uri uri) throws KandyGeneralException {
        // The superclass constructor already runs queryMedia and loadFromCursor through this
        // class's overrides, so the MediaStore fields are set before the decode below.
        super(desSipId, uri);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, no bitmap is allocated; decodeFile only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        try {
            // contentUri is the URI the superclass resolved, and its path is read as a file path.
            BitmapFactory.decodeFile(this.contentUri.getPath(), options);
        } catch (final Exception ex) {
            KandyLog.logError("KandyImageMessageData", "setDimensionFromUri: " + ex);
        }
        // These replace whatever loadFromCursor set, including its -1 markers for an empty cursor,
        // with whatever the decode left in the options.
        this.height = options.outHeight;
        this.width = options.outWidth;
    }

    @Override
    protected void queryMedia(final Uri contentUri, final String[] projections, final String messageType) {
        String[] tmpProjections = CursorUtils.concatArrays(super.getProjection(), getProjection());
        super.queryMedia(getContentUri(), tmpProjections, getMessageType());
    }

    /**
     * Builds an instance with no query. Height, width and orientation stay 0, not -1, so toJson
     * writes 0 for them unless fromJson or a reset changes them.
     */
    public GroupImage() {
    }

    @Override
    protected void loadFromCursor(Cursor cursor) {
        // The superclass reads the file columns first; for a null or empty cursor it changes
        // nothing, and only the markers below are set.
        super.loadFromCursor(cursor);
        if (cursor == null || cursor.getCount() <= 0) {
            this.height = -1;
            this.width = -1;
            // toJson skips dateTaken when it is 0 or -1, so this -1 is not written.
            this.dateTaken = -1;
            this.orientation = -1;
            return;
        }
        cursor.moveToFirst();
        // Every row is read, so the last row's values win.
        do {
            this.dateTaken = CursorUtils.readLong(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN);
            this.description = CursorUtils.readString(cursor, MediaStore.Images.ImageColumns.DESCRIPTION);
            // The same Location object is reused across rows and calls; only its coordinates
            // change.
            if (this.location == null)
                this.location = new Location(KandyProvider.class.getSimpleName());
            this.location.setLatitude(CursorUtils.readDouble(cursor, MediaStore.Images.ImageColumns.LATITUDE));
            this.location.setLongitude(CursorUtils.readDouble(cursor, MediaStore.Images.ImageColumns.LONGITUDE));
            this.orientation = CursorUtils.readInt(cursor, MediaStore.Images.ImageColumns.ORIENTATION);
            // Same column name as the superclass SIZE column, so this rewrites the value just read
            // there.
            this.fileLength = CursorUtils.readLong(cursor, MediaStore.Images.ImageColumns.SIZE);
            String tmpPath = CursorUtils.readString(cursor, MediaStore.Images.ImageColumns.DATA);
            // The file path from DATA becomes the thumbnail URI; a null path keeps any earlier
            // thumbnail.
            if (tmpPath != null)
                this.thumbnailUri = Uri.parse(tmpPath);
        } while (cursor.moveToNext());
    }

    @Override
    protected final String getMessageType() {
        // queryMedia binds the single ? to the content URI's encoded path.
        return MediaStore.MediaColumns.DATA + "=?";
    }

    @Override
    protected String[] getProjection() {
        // DATA is included so loadFromCursor can set the thumbnail; SIZE comes from the superclass
        // projection.
        return new String[]{MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DESCRIPTION,
                MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA};
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void fromJson(final JSONObject messageObj) {
        // Each key below is read on its own; a missing or mistyped key logs a warning and leaves
        // that field unchanged.
        super.fromJson(messageObj);

        try {
            this.height = messageObj.getLong("media_height_pixels");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.width = messageObj.getLong("media_width_pixels");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.dateTaken = messageObj.getLong("media_date_taken");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.orientation = messageObj.getInt("media_orientation_degrees");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        // The Location is created only when a coordinate key is present, so a message without
        // coordinates keeps location null.
        try {
            final double latitude = messageObj.getDouble("file_captured_latitude");
            if (this.location == null) {
                this.location = new Location(KandyProvider.class.getSimpleName());
            }
            this.location.setLatitude(latitude);
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }
        try {
            final double longitude = messageObj.getDouble("file_captured_longitude");
            if (this.location == null) {
                this.location = new Location(KandyProvider.class.getSimpleName());
            }
            this.location.setLongitude(longitude);
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyImageMessageData", "initFromJson: " + e.getLocalizedMessage());
        }
    }

    @Override
    public JSONObject toJson() {
        final JSONObject messageObj = super.toJson();
        // Only -1 is skipped; a 0 dimension is still written.
        if (this.height != -1) {
            try {
                messageObj.put("media_height_pixels", this.height);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.width != -1) {
            try {
                messageObj.put("media_width_pixels", this.width);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.dateTaken != 0 && this.dateTaken != -1) {
            try {
                messageObj.put("media_date_taken", this.dateTaken);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.orientation != -1) {
            try {
                messageObj.put("media_orientation_degrees", this.orientation);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        // A coordinate of exactly 0 counts as absent: latitude 0.0 with longitude 12.5 writes only
        // file_captured_longitude.
        if (this.location != null) {
            if (this.location.getLatitude() != 0) {
                try {
                    messageObj.put("file_captured_latitude", this.location.getLatitude());
                } catch (final JSONException e) {
                    KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
                }
            }
            if (this.location.getLongitude() != 0) {
                try {
                    messageObj.put("file_captured_longitude", this.location.getLongitude());
                } catch (final JSONException e) {
                    KandyLog.logWarn("KandyImageMessageData", "toJson:  " + e.getLocalizedMessage(), e);
                }
            }
        }
        return messageObj;
    }


    /**
     * Each reset sets the -1 marker, so the next toJson drops the matching key.
     */
    public final void resetHeight() {
        this.height = -1;
    }

    public final void resetWidth() {
        this.width = -1;
    }

    public final void resetOrientation() {
        this.orientation = -1;
    }

    @Override
    public ContentType getContentType() {
        // Image content, backed by a local file.
        return ContentType.IMAGE;
    }

    @Override
    public boolean isFileBacked() {
        return true;
    }
}
