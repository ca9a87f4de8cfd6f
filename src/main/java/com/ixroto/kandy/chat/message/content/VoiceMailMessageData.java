/*
 * Voicemail content that keeps the video data's behaviour but reports the VOICEMAIL type and reads
 * its duration from audio media. ChatMessage creates it for audio content when markVoiceMail was
 * called.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.TimedEvent;
import com.ixroto.kandy.util.CursorUtils;

public final class VoiceMailMessageData extends VideoMessageData implements TimedEvent {

    @Override
    protected final void queryMedia(Uri uri, String[] projection, String selection) {
        // VideoMessageData.queryMedia discards these arguments and rebuilds them through
        // getProjection and getContentUri, which dispatch back here, so the query runs against
        // audio media with the audio duration column.
        String[] selectProjection = CursorUtils.concatArrays(super.getProjection(),
            getProjection());
        super.queryMedia(getContentUri(), selectProjection, MediaStore.Images.Media.DATA + "=?");
    }

    @Override
    protected final void loadFromCursor(Cursor cursor) {
        // The parent already reads a duration and sets it to 0 on an empty cursor; this pass
        // re-reads it from the audio duration column. With several rows, the last one wins.
        super.loadFromCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                duration = CursorUtils.readLong(cursor, MediaStore.Video.VideoColumns.DURATION);
                KandyLog.logInfo("KandyVoiceMailMessageData", "handleQuray: audio duration: " +
                    duration);
            } while (cursor.moveToNext());
        } else {
            // Duration is left as the parent set it, which is 0 for a null or empty cursor.
            KandyLog.logInfo("KandyVoiceMailMessageData", "handleQuray: audio message, cursor" +
                " count: " + (cursor != null ? cursor.getCount() : 0));
        }
    }

    @Override
    public final ContentType getContentType() {
        return ContentType.VOICEMAIL;
    }

    @Override
    public final boolean isFileBacked() {
        return true;
    }

    @Override
    protected final String[] getProjection() {
        return new String[] {MediaStore.Audio.AudioColumns.DURATION};
    }

    @Override
    protected final Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

}
