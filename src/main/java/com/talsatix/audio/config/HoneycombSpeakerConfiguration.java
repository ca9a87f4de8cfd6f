package com.talsatix.audio.config;

/**
 * @hide
 */
public final class HoneycombSpeakerConfiguration extends ReflectiveSpeakerConfiguration {

}
