/*
 * Wraps one MediaPlayer that plays a single raw resource at a time on a given audio stream. play
 * first stops and releases any previous player, then builds a new one from the resource's file
 * descriptor, prepares it synchronously and starts it. It returns whether the player actually
 * reports playing. stop halts and releases the current player and clears the reference, so each
 * play starts from a fresh instance.
 */
package com.talsatix;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.io.IOException;

/*
 * This class encapsulates the sound player process.
 */

public final class FringAudioPlayer {

    /*
    * Player of the current sound.
     */
    @Nullable
    private MediaPlayer mediaPlayer;

    public FringAudioPlayer() {
    }

    /**
     * Stop any current sound.
     */
    public final void stop() {
        LogManager.logger.verbose("FringAudioPlayer::stop");

        // isPlaying guards stop because a one-shot sound may already have ended. If either call
        // throws IllegalStateException, it is logged and the reference is not cleared.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();

                mediaPlayer = null;
            } catch (IllegalStateException ex) {
                LogManager.logger.error("FringAudioPlayer:stop:  " + ex.getLocalizedMessage());
            }
        }
    }

    /*
   * Plays audio for provided stream via usage of media assets.
    */
    public final boolean play(final int stream, final int resId, boolean loop) {
        LogManager.logger.verbose("FringAudioPlayer:playUsingRingtoneStream");

        // Stays -1 unless the new player is confirmed playing, so the method returns true only for
        // a started player.
        int newMode = -1;
        try {
            // stop ringtone.
            if (mediaPlayer != null) {
                stop();
            }

            mediaPlayer = new MediaPlayer();

            // The descriptor is closed in finally, right after setDataSource, whether that call
            // succeeds or throws.
            AssetFileDescriptor afd = KandyApplication.getInstance().getAppContext().getResources().openRawResourceFd(resId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }

            // Stream type and looping are set before prepare, as MediaPlayer needs the stream type
            // fixed before preparation.
            mediaPlayer.setAudioStreamType(stream);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IllegalArgumentException ex) {
            LogManager.logger.error("FringAudioPlayer:playUsingRingtoneStream error playing ringtone " + ex.toString());
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            LogManager.logger.error("FringAudioPlayer:playUsingRingtoneStream error playing ringtone " + ex.toString());
            ex.printStackTrace();
        } catch (Resources.NotFoundException ex) {
            LogManager.logger.error("FringAudioPlayer:playUsingRingtoneStream error playing ringtone " + ex.toString());
            ex.printStackTrace();

        } catch (IOException ex) {
            LogManager.logger.error("FringAudioPlayer:playUsingRingtoneStream error playing ringtone " + ex.toString());
            ex.printStackTrace();
        }


        // Determine whether play was successful and log.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            LogManager.logger.verbose("FringAudioPlayer::playUsingRingtoneStream:: setMode = " + stream);
            newMode = stream;
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        return newMode != -1;
    }
}
