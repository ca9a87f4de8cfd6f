/*
 * Plays one raw sound resource at a time, plus an optional short vibration pattern. Sound is
 * skipped during a call or when the ringer is silent. Asking for the same resource again restarts
 * the current player; otherwise it tries the notification stream first and falls back to
 * MediaPlayer.create. stopSound releases the player and forgets the resource. Both public methods
 * synchronize on the instance.
 */
package com.talsatix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Plays sound resources and vibration alerts using its own MediaPlayer.
 */

public final class SoundsPlayer {
    private Context context;

    private Vibrator vibrator;

    private AudioManager audioManager;
    @Nullable
    private MediaPlayer mediaPlayer;
    /**
     * Resource id of the current player, 0 when there is none; it decides between restarting and
     * replacing.
     */
    private int mCurrentResourcesId;
    // 0 = not playing, 2 = notification stream, 3 = media stream
    private int playbackState;

    public SoundsPlayer(Context context) {
        mediaPlayer = null;
        mCurrentResourcesId = 0;
        playbackState = 0;
        this.context = context;
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

    }

    public final synchronized void playSound(int resid, boolean fVibrate) {
        LogManager.logger.verbose("SoundsPlayer:playSound res=" + resid + " Vibrate=" + fVibrate);
        // A different non-zero resource replaces the current one. resid 0 leaves the current
        // player alone, and the same resource is kept so it can be restarted below.
        if (resid != 0 && mCurrentResourcesId != 0 && mCurrentResourcesId != resid) {
            stopSound();
        }

        boolean playSound = resid != 0;
        CallManager pCallMgr = KandyApplication.getInstance().getCallManager();

        if (pCallMgr != null) {
            // During an app call or a GSM call no sound plays, but vibration below is still
            // considered.
            playSound = playSound && !(pCallMgr.isInCall() || CallManager.isInGsmCall());
        }

        // Check to see if the user has set the device to be silent.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            playSound = false;
        }

        LogManager.logger.verbose("SoundsPlayer:playSound playSound=" + playSound);
        if (playSound) {
            // Same resource as the current player: it is started again, and a player that had
            // completed plays from the beginning.
            if (resid == mCurrentResourcesId) {
                try {
                    LogManager.logger.verbose("SoundsPlayer: Player.Start");
                    mediaPlayer.start();
                    LogManager.logger.verbose("SoundsPlayer: After Player.Start");
                } catch (IllegalStateException e) {
                    LogManager.logger.error("SoundsPlayer:playCurrentResource Error playing sounds: " + e.getMessage());
                    e.printStackTrace();
                }

            } else {

                mCurrentResourcesId = resid;
                playbackState = 0;

                KandyApplication.getInstance().getAppContext();
                // Returns true once the notification-stream player has started. On failure it has
                // already released its player, so the fallback below starts fresh.
                if (playUsingNotificationStream()) {
                    playbackState = 2;
                }

                if (playbackState == 0) {
                    LogManager.logger.verbose("SoundsPlayer:playUsingMediaStream");
                    try {
                        // create prepares the player itself and returns null when creation fails,
                        // which the check below handles.
                        mediaPlayer = MediaPlayer.create(KandyApplication.getInstance().getAppContext(), resid);
                    } catch (Resources.NotFoundException e) {
                        LogManager.logger.warn("SoundsPlayer:playUsingMediaStream failed to get resouce " + resid);
                    }
                    if (mediaPlayer != null) {
                        mCurrentResourcesId = resid;
                        mediaPlayer.start();
                    } else {
                        LogManager.logger.warn("SoundsPlayer:playUsingMediaStream Error while creating MediaPlayer for ringtone!");
                    }
                    // Set to 3 whether or not the fallback player was created, so it records the
                    // path taken, not success.
                    playbackState = 3;
                }
            }
        }

        // Vibration needs a non-silent ringer and the vibrate permission. For example, vibrate
        // mode with permission granted vibrates, but silent mode never does.
        fVibrate &= (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);

        boolean bIsPermissionAllowed = PermissionUtils.hasVibratePermission();
        LogManager.logger.info("SoundsPlayer :playSound(): is vibrator permission allowed: " + bIsPermissionAllowed);

        fVibrate &= bIsPermissionAllowed;

        LogManager.logger.debug("SoundsPlayer:playSound vibrate=" + fVibrate);

        if (fVibrate) {
            // Wait 100 ms, vibrate 250 ms, wait 100 ms, vibrate 500 ms; no repeat
            vibrator.vibrate(new long[]{100, 250, 100, 500}, -1);
        }
    }

    private boolean playUsingNotificationStream() {
        LogManager.logger.verbose("SoundsPlayer:playUsingNotificationStream");
        // Starts true; any of the four caught exceptions sets it to false.
        boolean success = true;

        try {
            // Assigned to the field before setup, so stopSound can release this player if a later
            // step throws.
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = KandyApplication.getInstance().getAppContext().getResources().openRawResourceFd(mCurrentResourcesId);
            FileDescriptor resourceFileDescriptor = afd.getFileDescriptor();
            try {
                mediaPlayer.setDataSource(resourceFileDescriptor, afd.getStartOffset(),
                        afd.getLength());
            } finally {
                // Closed in finally once setDataSource has used it, whether or not that call
                // succeeded.
                afd.close();
            }

            // The stream type must be set before prepare to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            success = false;
            LogManager.logger.error("SoundsPlayer:playUsingNotificationStream error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            success = false;
            LogManager.logger.error("SoundsPlayer:playUsingNotificationStream error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            success = false;
            LogManager.logger.error("SoundsPlayer:playUsingNotificationStream error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            LogManager.logger.error("FringRingtone:playUsingRingtoneStream error playing ringtone " + e.toString());
            e.printStackTrace();
        }

        // On failure the half-built player is stopped if playing and released, and
        // mCurrentResourcesId resets to 0.
        if (!success && mediaPlayer != null) {

            stopSound();
        }
        return success;
    }


    public final synchronized void stopSound() {
        if (mediaPlayer != null) {
            // stop runs only while playing, but release runs every time so the native player is
            // freed. With no player, only the resource id is reset.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mCurrentResourcesId = 0;


    }

}
