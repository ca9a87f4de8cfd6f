/*
 * Same as the default, except that it reports speakerphone as forced.
 */
package com.talsatix.audio.config;

/**
 * @hide
 */
public final class SpeakerOnlyConfiguration extends DefaultAudioConfiguration {

    @Override
    public final boolean isSpeakerphoneForced() {
        return true;
    }
}
