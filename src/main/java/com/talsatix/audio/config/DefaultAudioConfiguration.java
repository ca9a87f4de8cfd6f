/*
 * Baseline configuration the others extend: ringtone mode outside calls, the music stream, no
 * forced speakerphone, no-op routing, and an in-call mode picked by API level.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

import com.talsatix.DeviceDetector;
import com.talsatix.log.LogManager;

/**
 * @hide
 */
public class DefaultAudioConfiguration implements AudioConfiguration {

    @Override
    public int getNormalMode() {
        return AudioManager.MODE_RINGTONE;
    }

    @Override
    public int getInCallMode() {
        // Delegates to the static helper so subclasses can reuse it; the value is recomputed and
        // logged on every call.
        return getInCallAudioManagerMode();
    }

    /**
     * Does nothing, so subclasses without their own routing leave the audio path as it is.
     */
    @Override
    public void routeToSpeaker() {
    }
    @Override
    public void restoreRoute() {
    }

    @Override
    public int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    public boolean isSpeakerphoneForced() {
        return false;
    }

    /**
     * Returns MODE_IN_CALL when DeviceDetector reports an API level below HONEYCOMB, and the
     * literal 3 at or above it.
     */
    static protected int getInCallAudioManagerMode() {
        int inCallAudioManagerMode = AudioManager.MODE_IN_CALL;

        if (DeviceDetector.getApiLevel() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                inCallAudioManagerMode = 3; // 3="audio mode for audio/video communication"
                LogManager.logger.info("DefaultAudioConfiguration:getInCallAudioManagerMode using MODE_IN_COMMUNICATION + =" + inCallAudioManagerMode);

            } catch (Exception e) {
                LogManager.logger.warn("DefaultAudioConfiguration:getInCallAudioManagerMode Failed to find MODE_IN_COMMUNICATION." + e.toString());
                inCallAudioManagerMode = AudioManager.MODE_IN_CALL;
            }
        }

        return inCallAudioManagerMode;
    }

}
