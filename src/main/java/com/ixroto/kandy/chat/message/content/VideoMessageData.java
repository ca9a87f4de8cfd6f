/*
 * Video content that reuses the image content's file handling and adds a duration. The duration
 * can come from a media store query on the video table or from the JSON field media_duration_ms.
 * It is written back to JSON only when positive.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.TimedMessage;
import com.ixroto.kandy.util.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessageData extends GroupImage implements TimedMessage {

    /**
     * Milliseconds per the JSON key. It stays 0 when neither the cursor nor the JSON supplies a
     * value.
     */
    protected long duration;

    public VideoMessageData() {
        super();
    }

    public VideoMessageData(String dataFile, Uri uri) throws KandyGeneralException {
        super(dataFile, uri);
    }

    @Override
    public final void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    protected void queryMedia(Uri uri, String[] projection, String selection) {
        // The passed uri, projection and selection are ignored. The query is rebuilt from the
        // parent's columns plus this class's duration column, and matched on the DATA column.
        // getProjection and getContentUri dispatch to subclasses.
        String[] selectProjection = CursorUtils.concatArrays(super.getProjection(),
            getProjection());
        super.queryMedia(getContentUri(), selectProjection, MediaStore.Images.Media.DATA + "=?");
    }

    @Override
    protected void loadFromCursor(Cursor cursor) {
        // The parent reads its own columns first; moveToFirst then rewinds the cursor before the
        // duration is read.
        super.loadFromCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Every row overwrites duration, so with several matching rows the last one wins.
                duration = CursorUtils.readLong(cursor, MediaStore.Video.VideoColumns.DURATION);
                KandyLog.logInfo("KandyVideoMessageData", "handleQuray: video duration: " +
                    duration);
            } while (cursor.moveToNext());
        } else {
            KandyLog.logInfo("KandyVideoMessageData", "handleQuray: video message, cursor count: " +
                (cursor != null ? cursor.getCount() : 0));
            // A null or empty cursor resets duration to 0.
            duration = 0;
        }
    }

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            // A missing key keeps the current duration, which is 0 on a fresh instance.
            duration = json.getLong("media_duration_ms");
        } catch (JSONException ex) {
            KandyLog.logWarn("KandyVideoMessageData", "initFromJson: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public final long getDuration() {
        return duration;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        // Zero or negative durations are left out of the JSON.
        if (duration > 0) {
            try {
                json.put("media_duration_ms", duration);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyVideoMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        return json;
    }


    @Override
    public ContentType getContentType() {
        return ContentType.VIDEO;
    }

    @Override
    public boolean isFileBacked() {
        return true;
    }

    @Override
    protected String[] getProjection() {
        return new String[] {MediaStore.Video.VideoColumns.DURATION};
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
