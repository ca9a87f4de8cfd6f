/*
 * Same behaviour as VoipAudioConfigurationA: normal mode in calls, music stream, forced
 * speakerphone and no routing of its own.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

public final class VoipAudioConfigurationB extends DefaultAudioConfiguration {

    @Override
    public final int getInCallMode() {
        return AudioManager.MODE_NORMAL;
    }

    @Override
    public final int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    public final boolean isSpeakerphoneForced() {
        return true;
    }
}
