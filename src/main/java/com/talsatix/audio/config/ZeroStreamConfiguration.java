/*
 * In-call mode MODE_NORMAL and raw stream type 0; chosen for manufacturer 101 from GINGERBREAD up
 * to, but not including, HONEYCOMB.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

/**
 * @hide
 */
public final class ZeroStreamConfiguration extends DefaultAudioConfiguration {

    @Override
    public final int getInCallMode() {
        return AudioManager.MODE_NORMAL;
    }

    @Override
    public final int getStreamType() {
        return 0;
    }
}
