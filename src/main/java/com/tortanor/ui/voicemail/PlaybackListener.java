package com.tortanor.ui.voicemail;

/**
 * Told about the duration, position and state of a {@link PlayerController}'s playback.
 */
public abstract class PlaybackListener {
    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_ERROR = 4;

    public void onDurationChanged(int durationMs) {
    }

    public void onPositionChanged(int positionMs) {
    }

    public void onStateChanged(int state) {
    }
}
