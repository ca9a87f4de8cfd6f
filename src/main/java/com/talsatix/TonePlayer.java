package com.talsatix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TonePlayer class encapsulates all the required fields required for playing dial-pad
 * tone. This class provides the API to access the resource, start the tone and allot the duration
 * for which tone will be played and also how to release the resources once the tone is played.
 */
public final class TonePlayer {

    /**
     * Reference to an instance of AudioManager
     */
    private AudioManager audioManager;

    /**
     * Reference to an instance of ToneGenerator
     */
    @Nullable
    ToneGenerator toneGenerator;

    /**
     * TimerTask which manages stopping the tone after the specified duration
     */
    @Nullable
    private TimerTask stopTask;

    /**
     * Timer to dispatch TonStop actions.
     */
    @Nullable
    private Timer stopTimer;

    /**
     * Lock protocting toneGenerator operations.
     */
    @NonNull
    Object toneLock = new Object();

    /**
     * Method to play the tone in reverse compatible manner
     */
    private Method startToneMethod;

    /**
     * Constructor of TonePlayer class for initializing the tone generator.
     */
    private TonePlayer(@Nullable final Activity activity, final byte streamType) {
        // If creation fails, toneGenerator stays null, which turns playTone into a no-op.
        try {
            // this is where tone effect originates.
            this.audioManager = (AudioManager) KandyApplication.getInstance().getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                    ToneGenerator.MAX_VOLUME);
            if (activity != null) {
                // Hardware volume keys then adjust the same stream the tones play on.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        } catch (final RuntimeException e) {
            LogManager.logger.warn("Exception while trying to create the Tone "
                    + "Generator" + e.toString());
            this.toneGenerator = null;
        }

        if (this.toneGenerator != null) {
            // startTone(int, int) stops the tone itself after the duration. It is looked up by
            // reflection, and when it is missing the code falls back to startTone(int).
            try {
                this.startToneMethod = this.toneGenerator.getClass().
                        getMethod("startTone", int.class, int.class);
            } catch (final SecurityException e) {
                LogManager.logger.debug("TonePlayer:TonePlayer startTone new method not found. " + e.toString());
            } catch (final NoSuchMethodException e) {
                LogManager.logger.debug("TonePlayer:TonePlayer startTone new method not found." + e.toString());
            }
            // Only the fallback needs a timer to stop tones. The timer is non-daemon and lives
            // until release cancels it.
            if (this.startToneMethod == null) {
                this.stopTimer = new Timer("ToneStopper", false); // non-daemon timer
            }
        }
    }

    /**
     * Constructor of TonePlayer
     */
    public TonePlayer(final Activity activity) {
        this(activity, (byte) 0);
    }

    /**
     * Method to play the tone for the specified duration
     *
     * @param tone     - Tone constant int value
     * @param duration - Duration for the tone
     */
    public final void playTone(final int tone, final int duration) {
        if (this.toneGenerator == null) {
            LogManager.logger.warn("DialerActivity: ToneGenerator is null");
            return;
        }

        // Don't play tone when ringer mode is not normal.
        final int ringerMode = this.audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) ||
                (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // The two-argument method ends the tone by itself, so no stop task is scheduled.
        if (this.startToneMethod != null) {
            try {
                // If invoking fails, the error is logged and no tone plays. The one-argument
                // fallback is not tried.
                this.startToneMethod.invoke(this.toneGenerator, tone, duration);
                LogManager.logger.verbose("TonePlayer:playTone Used the new play tone method");

            } catch (final IllegalArgumentException e) {
                LogManager.logger.error("TonePlayer:playTone Error while invoking the new play method.");
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                LogManager.logger.error("TonePlayer:playTone Error while invoking the new play method.");
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                LogManager.logger.error("TonePlayer:playTone Error while invoking the new play method.");
                e.printStackTrace();
            }

            return;
        }

        synchronized (this.toneLock) {
            this.toneGenerator.startTone(tone);
        }

        // Cancelling the pending stop makes each tone run its own full duration. For example, two
        // 100 ms tones started 50 ms apart stop 150 ms after the first began.
        if (this.stopTask != null) {
            this.stopTask.cancel();
        }
        this.stopTask = new TimerTask() {
            @Override
            public final void run() {
                // Shares toneLock with startTone and release so calls on the generator never overlap.
                synchronized (toneLock) {
                    toneGenerator.stopTone();
                }
            }
        };

        this.stopTimer.schedule(this.stopTask, duration);
    }

    /**
     * Method to play the tone for the specified duration
     *
     * @param tone - Tone constant int value
     */
    public final void playTone(final int tone) {
        // The default duration is 100 ms.
        playTone(tone, 100);
    }

    /**
     * Method to release the resources to the system
     */
    public final void release() {
        // Holding toneLock keeps this from overlapping a startTone or stopTone call. Calling it
        // again does nothing, since each field is nulled.
        synchronized (this.toneLock) {
            if (this.toneGenerator != null) {
                this.toneGenerator.release();
                this.toneGenerator = null;
            }
            if (this.stopTask != null) {
                this.stopTask.cancel();
                this.stopTask = null;
            }
            if (this.stopTimer != null) {
                this.stopTimer.cancel();
                this.stopTimer = null;
            }
        }
    }
}
