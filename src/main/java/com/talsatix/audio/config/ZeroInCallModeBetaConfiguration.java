/*
 * Default behaviour except for the in-call mode, which is always MODE_NORMAL; picked for device
 * index 24.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

/**
 * @hide
 */
public final class ZeroInCallModeBetaConfiguration extends DefaultAudioConfiguration {

    @Override
    public final int getInCallMode() {
        return AudioManager.MODE_NORMAL;
    }
}
