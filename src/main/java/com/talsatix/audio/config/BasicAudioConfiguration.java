package com.talsatix.audio.config;

/**
 * @hide
 */
public final class BasicAudioConfiguration extends DefaultAudioConfiguration {
}
