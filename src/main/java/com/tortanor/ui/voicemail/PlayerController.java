package com.tortanor.ui.voicemail;

import android.content.Context;
import android.net.Uri;

/**
 * Plays one audio source and reports to a {@link PlaybackListener}. Times are in milliseconds.
 */
public interface PlayerController {

    void setPlaybackListener(PlaybackListener listener);

    /** Loads and prepares the source, so getDuration is known before play. */
    void setSource(Context context, Uri uri);

    void play();

    boolean isPlaying();

    int getDuration();

    void seekTo(int positionMs);

    /** Stops the playback; a later play needs a new source. */
    void stop();

    /** Stops and drops the source and its player; setSource loads a new one. */
    void reset();

    /** Frees the player; the controller can't be used after it. */
    void release();
}
