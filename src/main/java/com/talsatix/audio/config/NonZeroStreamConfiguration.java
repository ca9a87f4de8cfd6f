/*
 * Default behaviour, but with the raw stream type 0 in place of music.
 */
package com.talsatix.audio.config;

/**
 * @hide
 */
public final class NonZeroStreamConfiguration extends DefaultAudioConfiguration  {

    @Override
    public final int getStreamType() {
        return 0;
    }
}
