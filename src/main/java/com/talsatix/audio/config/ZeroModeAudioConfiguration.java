/*
 * Returns MODE_NORMAL both in and out of calls, so moving between the two leaves the mode
 * unchanged; the stream stays music.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

/**
 * @hide
 */
public final class ZeroModeAudioConfiguration extends DefaultAudioConfiguration {

    @Override
    public final int getNormalMode() {
        return AudioManager.MODE_NORMAL;
    }

    @Override
    public final int getInCallMode() {
        return AudioManager.MODE_NORMAL;
    }
}
