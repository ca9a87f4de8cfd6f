/*
 * Wraps one MediaPlayer at a time behind PlayerController: setSource frees any earlier player,
 * builds a new one and prepares it synchronously, then reports the duration and STATE_PREPARED.
 * play starts it and posts a self-repeating task on the main-thread handler, which reports the
 * position until playback stops, completes or fails. The prepared flag gates every player call
 * after setSource. stop, a failed load and a player error each clear it, so after any of them play
 * needs a fresh setSource.
 */
package com.tortanor.ui.voicemail;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talsatix.log.LogManager;

/**
 * {@link PlayerController} on a MediaPlayer. While playing, the position is reported every
 * {@link #POSITION_INTERVAL_MS}.
 */
public final class AudioPlayerController implements PlayerController {
    private static final String TAG = "AudioPlayerController";
    private static final int POSITION_INTERVAL_MS = 100;

    /**
     * Bound to the main looper, so position reports run on the main thread whichever thread calls
     * play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlaybackListener listener;
    private boolean prepared;

    /**
     * Re-posts itself only while the player is still playing; once playback has ended or prepared
     * is cleared, the chain stops on its own.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && player.isPlaying()) {
                if (listener != null) {
                    listener.onPositionChanged(player.getCurrentPosition());
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSource(Context context, Uri uri) {
        reset();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(positionUpdater);
                notifyState(PlaybackListener.STATE_COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogManager.logger.error(TAG + ":onError what=" + what + " extra=" + extra);
                handler.removeCallbacks(positionUpdater);
                prepared = false;
                notifyState(PlaybackListener.STATE_ERROR);
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called as well.
                return true;
            }
        });
        try {
            player.setDataSource(context, uri);
            player.prepare();
            prepared = true;
            if (listener != null) {
                listener.onDurationChanged(player.getDuration());
            }
            notifyState(PlaybackListener.STATE_PREPARED);
        } catch (Exception e) {
            LogManager.logger.error(TAG + ":setSource " + uri + " failed: " + e.getLocalizedMessage());
            prepared = false;
        }
    }

    @Override
    public void play() {
        if (player == null || !prepared) {
            notifyState(PlaybackListener.STATE_ERROR);
            return;
        }
        player.start();
        notifyState(PlaybackListener.STATE_PLAYING);
        handler.post(positionUpdater);
    }

    @Override
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public int getDuration() {
        // Returns 0 when nothing is loaded or the load failed.
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public void seekTo(int positionMs) {
        if (player != null && prepared) {
            player.seekTo(positionMs);
        }
    }

    @Override
    public void stop() {
        // The position task is removed before the player check, so it stops even when the player
        // is already unprepared.
        handler.removeCallbacks(positionUpdater);
        if (player != null && prepared) {
            player.stop();
            prepared = false;
        }
    }

    @Override
    public void reset() {
        // The activity builds a new controller after a reset, so the player is freed here.
        release();
    }

    @Override
    public void release() {
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
