package com.talsatix.audio.config;

/**
 * Device dependent {@link android.media.AudioManager} values used for calls.
 */
public interface AudioConfiguration {

    /**
     * @return the audio mode to use while a call is in progress
     */
    int getInCallMode();

    /**
     * @return the audio mode to use when no call is in progress
     */
    int getNormalMode();

    /**
     * @return the stream type to use
     */
    int getStreamType();

    /**
     * Temporarily route the audio over to the speaker if applicable.
     */
    void routeToSpeaker();

    /**
     * Restores audio routing to previous configuration.
     */
    void restoreRoute();

    /**
     * True when calls must use the speakerphone, as in the Voip and SpeakerOnly configurations.
     */
    boolean isSpeakerphoneForced();
}
