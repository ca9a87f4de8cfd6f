/*
 * Keeps the reflective in-call and normal modes of its parent but plays on the music stream.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

/**
 * @hide
 */
public class ReflectiveSpeakerConfiguration extends ReflectiveHoneycombConfiguration {

    @Override
    public final int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }
}
