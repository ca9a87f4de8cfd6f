/*
 * Adds nothing to DefaultAudioConfiguration; the provider picks it for index 39.
 */
package com.talsatix.audio.config;

public final class PlainDefaultConfiguration extends DefaultAudioConfiguration {
}
