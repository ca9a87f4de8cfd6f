/*
 * Behaves like DefaultAudioConfiguration; its stream override returns the same music stream.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

public final class StreamThreeConfigurationA extends DefaultAudioConfiguration  {

    @Override
    public final int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }
}
