/*
 * Parent's speaker routing and voice call stream, with MODE_NORMAL during calls.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

/**
 * @hide
 */
public final class SpeakerRouteTwoConfiguration extends SpeakerRouteConfiguration {

    @Override
    public final int getInCallMode() {
        return AudioManager.MODE_NORMAL;
    }
}
