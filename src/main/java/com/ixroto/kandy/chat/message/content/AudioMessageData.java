package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.TimedEvent;
import com.ixroto.kandy.util.CursorUtils;

/**
 * This class extends {@link VideoMessageData} and implements {@link TimedEvent}.
 * It represents the audio message data, backed by a media file.
 */
public final class AudioMessageData extends VideoMessageData implements TimedEvent {

    /**
     * Default empty constructor of class
     */
    public AudioMessageData(){
        super();
    }

    /**
     * Create an audio message data from given mime type and file uri
     *
     * @param mimeType mime type of the media file
     * @param uri uri of the media file
     * @throws KandyGeneralException if the data can not be created
     */
    public AudioMessageData(final String mimeType, Uri uri) throws KandyGeneralException {
        super(mimeType, uri);
    }

    /**
     * The passed uri, projection and selection are ignored. The query always goes to the external
     * audio store, matches on the DATA path, and reads the parent's columns plus DURATION.
     */
    @Override
    protected final void queryMedia(Uri contentUri, String[] projection, String selection) {
        String[] allProjection = CursorUtils.concatArrays(super.getProjection(), getProjection());
        super.queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, allProjection, MediaStore.Audio.Media.DATA + "=?");
    }

    @Override
    protected final void loadFromCursor(Cursor cursor) {

        // The parent reads its columns first and may leave the cursor on any row. The moveToFirst
        // below restarts at row one.
        super.loadFromCursor(cursor);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Every row overwrites duration, so with several matches the last row wins. With zero
            // rows, duration keeps its earlier value.
            do {
                duration = CursorUtils.readLong(cursor, MediaStore.Audio.Media.DURATION);
                KandyLog.logInfo("KandyAudioMessageData", "handleQuray: audio duration: " + duration);
            } while (cursor.moveToNext());

        } else if (cursor != null) {
            KandyLog.logInfo("KandyAudioMessageData", "handleQuray: audio message, cursor count: " + cursor.getCount());
        }
    }

    @Override
    protected final Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected final String[] getProjection() {
        return new String [] {
                MediaStore.Audio.Media.DURATION
        };
    }

    @Override
    public final ContentType getContentType() {
        return ContentType.AUDIO;
    }

    /**
     * Audio data is always backed by a media file.
     */
    @Override
    public final boolean isFileBacked() {
        return true;
    }
}
