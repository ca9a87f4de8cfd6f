/*
 * Moves audio from earpiece to speaker and back through AudioRouteController, remembers the
 * earpiece route in between, and uses the voice call stream.
 */
package com.talsatix.audio.config;

import android.media.AudioManager;

import com.talsatix.camera.AudioOutput;
import com.talsatix.camera.AudioRouteController;

/**
 * @hide
 */
public class SpeakerRouteConfiguration extends DefaultAudioConfiguration {

    /**
     * Non-null only after routeToSpeaker has moved the earpiece to the speaker and before
     * restoreRoute puts it back.
     */
    private AudioOutput savedRoute = null;

    @Override
    public final void routeToSpeaker() {
        AudioRouteController controller = AudioRouteController.getInstance();
        AudioOutput current = controller.getActiveRoute();
        if (current.equals(AudioOutput.EARPIECE)) {
            savedRoute = current;
            controller.setAudioRoute(AudioOutput.SPEAKER);
        }
    }

    @Override
    public final void restoreRoute() {
        AudioRouteController controller = AudioRouteController.getInstance();
        AudioOutput current = controller.getActiveRoute();
        // Skipped if the speaker is no longer active; the saved route then stays until the next
        // switch overwrites it.
        if (current.equals(AudioOutput.SPEAKER) && savedRoute != null) {
            controller.setAudioRoute(savedRoute);
            savedRoute = null;
        }
    }

    @Override
    public final int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }
}
