/*
 * Uses MODE_NORMAL outside calls and the voice call stream, and reads the in-call mode from
 * AudioManager by reflection each time it is asked.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

import com.talsatix.log.LogManager;

import java.lang.reflect.Field;

/**
 * @hide
 */
public class ReflectiveHoneycombConfiguration extends DefaultAudioConfiguration {

    @Override
    public final int getInCallMode() {
        // Stays MODE_NORMAL if any of the four caught exceptions occurs; each one is printed and
        // logged but never rethrown.
        int inCallAudioManagerMode = AudioManager.MODE_NORMAL;

        try {
            final Field field = AudioManager.class.getField("MODE_IN_COMMUNICATION");
            // The receiver is null because the field is static.
            inCallAudioManagerMode = field.getInt(null);

        }
        catch (SecurityException e) {
            e.printStackTrace();
            LogManager.logger.error("SamsungHoneycomb:getInCallAudioManagerMode Failed to find:MODE_IN_COMMUNICATION. " + e.toString());
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
            LogManager.logger.error("SamsungHoneycomb:getInCallAudioManagerMode Failed to find:MODE_IN_COMMUNICATION. " + e.toString());
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogManager.logger.error("SamsungHoneycomb:getInCallAudioManagerMode Failed to get value for MODE_IN_COMMUNICATION. " + e.toString());
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            LogManager.logger.error("SamsungHoneycomb:getInCallAudioManagerMode Failed to get value for MODE_IN_COMMUNICATION. " + e.toString());
        }

        return inCallAudioManagerMode;
    }

    @Override
    public final int getNormalMode() {
        return AudioManager.MODE_NORMAL;
    }

    /**
     * Left non-final, unlike the two mode methods, so ReflectiveSpeakerConfiguration can swap in
     * the music stream.
     */
    @Override
    public int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }
}
