/*
 * Plays call-progress audio as a lazily created singleton. playSound maps each SoundType either to
 * a raw audio resource played through FringAudioPlayer or to a ToneGenerator tone. The named
 * helpers either read the type from feature configuration or fix it. Every branch of playSound
 * that produces sound calls stopAll first, so a new sound replaces the previous one rather than
 * mixing with it. The player and tone generator are created on first use and kept until release
 * drops them, while stopAll only halts them.
 */
package com.talsatix;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.audio.config.AudioConfigurationProvider;
import com.talsatix.audio.config.SpeakerRouteConfiguration;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

/*
 * This class plays the sounds and tones of calls.
 */

public final class CallSoundManager {

    /**
     * Enum to distinguish sounds.
     */
    public enum SoundType {
        /**
         * NO_SOUND has no case in playSound, so passing it there changes nothing. The hangup and
         * dropped helpers instead treat it as a request to stop.
         */
        NO_SOUND,
        ESTABLISH_CALL_SOUND,
        DIALING_CALL_SOUND,
        RINGING_CALL_SOUND,
        ANSWERING_CALL_SOUND,
        TALKING_CALL_SOUND,
        HANGUP_CALL_SOUND,
        DROPPED_CALL_SOUND,
        HOLD_CALL_SOUND,
        CONGESTION_CALL_SOUND,
        BUSY_CALL_SOUND,
        RO_SIT_CALL_SOUND,
        RECORDER_CALL_SOUND,
        CONCURRENT_GSM_CALL_SOUND
    }

    /**
     * Created lazily by playAudio and reused for later sounds. release sets it back to null, so
     * the next playAudio builds a fresh one.
     */
    @Nullable
    private FringAudioPlayer audioPlayer;

    /**
     * Built by playTone on the DTMF stream at maximum volume. Only release frees it; stopAll just
     * stops the current tone.
     */
    @Nullable
    private ToneGenerator toneGenerator;

    private AudioManager audioManager;

    /**
     * Set from the result of FringAudioPlayer.play and reset by stopAll. Tone playback never
     * changes it, and neither does release.
     */
    private boolean playing;

    // Singleton
    private static CallSoundManager instance;

    /**
     * Fetches the system AudioManager once from the application context; playTone uses it to
     * switch the audio mode before a tone.
     */
    private CallSoundManager() {
        playing = false;
        audioManager = (AudioManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The instance is never
     * cleared, so after release the same object recreates its players on demand.
     */
    public synchronized static CallSoundManager getInstance() {
        if (instance == null) {
            instance = new CallSoundManager();
        }
        return instance;
    }

    /**
     * The configured string must match a SoundType constant name exactly. Otherwise valueOf throws
     * IllegalArgumentException, and it throws NullPointerException on null.
     */
    public final void playEstablishCallSound() {
        playSound(SoundType.valueOf(FeatureConfig.getString("feature_sound_on_establish_call_state")));
    }

    public final void playHangupCallSound() {
        final SoundType s = SoundType.valueOf(FeatureConfig.getString("feature_sound_on_hangup_call_state"));

        // A configured NO_SOUND stops whatever is playing instead of going to playSound, where it
        // would leave the current sound running.
        if (SoundType.NO_SOUND.equals(s)) {
            stopAll();
        } else {
            playSound(s);
        }
    }

    public final void playDroppedCallSound() {
        final SoundType s = SoundType.valueOf(FeatureConfig.getString("feature_sound_on_dropped_call_state"));

        // Same rule as hangup: a configured NO_SOUND silences the current sound rather than being
        // played.
        if (SoundType.NO_SOUND.equals(s)) {
            stopAll();
        } else {
            playSound(s);
        }
    }

    public final void playBusyCallSound() {
        LogManager.logger.debug("CallManager:playBusyCallSound: ");
        playSound(SoundType.BUSY_CALL_SOUND);
    }

    public final void playRoSitCallSound() {
        LogManager.logger.debug("CallManager:playRoSitCallSound: ");
        playSound(SoundType.RO_SIT_CALL_SOUND);
    }

    public final void playSound(@NonNull SoundType type) {
        LogManager.logger.debug("FringAudioHelper:playMedia: " + type);

        // Each case stops both the player and any tone before starting, so looping sounds such as
        // dialing do not keep running underneath. The loop flag is true only for answering,
        // dialing and the concurrent GSM sound; all others play once.
        switch (type) {
            case ANSWERING_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.answering_call_sound, true);
                break;

            case DIALING_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.dialing_call_sound, true);
                break;

            case DROPPED_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.call_terminated_error, false);
                break;

            case ESTABLISH_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.establish_call_sound, false);
                break;
            case HANGUP_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.hangup_call_sound, false);
                break;

            case TALKING_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.talking_call_sound, false);
                break;

            case RINGING_CALL_SOUND:
                stopAll();
                // Tones switch to the configured in-call mode instead of using a stream type. The
                // number is passed unchanged to startTone as the tone type.
                playTone(AudioConfigurationProvider.getConfiguration().getInCallMode(), 35);
                break;

            case HOLD_CALL_SOUND:
                stopAll();
                playTone(AudioConfigurationProvider.getConfiguration().getInCallMode(), 22);
                break;

            case BUSY_CALL_SOUND:
                stopAll();
                new SpeakerRouteConfiguration();
                // Busy and concurrent GSM sounds always use the voice-call stream instead of the
                // configured stream type.
                playAudio(AudioManager.STREAM_VOICE_CALL, R.raw.busy_signal, false);
                break;

            case CONGESTION_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.congestion_signal, false);
                break;

            case RECORDER_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.recorder, false);
                break;

            case RO_SIT_CALL_SOUND:
                stopAll();
                playAudio(AudioConfigurationProvider.getConfiguration().getStreamType(),
                        R.raw.ro_sit, false);
                break;

            case CONCURRENT_GSM_CALL_SOUND:
                stopAll();
                new SpeakerRouteConfiguration();
                playAudio(AudioManager.STREAM_VOICE_CALL, R.raw.concurrent_inc_gsm_call, true);
                break;
        }
    }

    /*
    * Simple method to plays audio for provided stream
     */
    private void playAudio(int stream, int resId, boolean loop) {
        // A resource id of zero or below is logged and ignored before any player is created, and
        // playing keeps its previous value.
        if (resId <= 0) {
            LogManager.logger.warn("FringAudioHelper:playAudio:  nothing to play");
            return;
        }

        if (audioPlayer == null) {
            audioPlayer = new FringAudioPlayer();
        }

        KandyApplication.getInstance().getAppContext();
        // Takes the player's result, which is true only when its MediaPlayer reports that it is
        // playing after start.
        playing = audioPlayer.play(stream, resId, loop);

        if (playing) {
            LogManager.logger.debug("FringAudioHelper:playAudio:  palying...");
            return;
        }
    }

    private void playTone(int mode, int toneType) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        }

        try {
            // The mode is set before the tone starts. Any exception from either call is logged and
            // not rethrown, so a failing startTone leaves the mode already changed.
            audioManager.setMode(mode);
            toneGenerator.startTone(toneType);
        } catch (RuntimeException ex) {
            LogManager.logger.error("CallManager:playRingbackTone:  " + ex.getLocalizedMessage());
        } catch (Exception ex) {
            LogManager.logger.error("CallManager:playRingbackTone:  " + ex.getLocalizedMessage());
        }
    }

    public final void stopAll() {
        LogManager.logger.debug("FringAudioHelper:stopAllPlayers: ");
        LogManager.logger.debug("FringAudioHelper:stopMedia:  ");
        // The flag is cleared first, then the audio player and the tone are stopped. Both objects
        // stay allocated for reuse by the next play.
        playing = false;
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        LogManager.logger.debug("FringAudioHelper:stopTone:  ");
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    /**
     * Unlike stopAll, this frees the tone generator and drops both references, so later plays
     * create new ones.
     */
    public final void release() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
