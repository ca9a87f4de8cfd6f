package org.webrtc.audio;

import android.content.Context;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context);
        }
    }

    private Context context;

    private JavaAudioDeviceModule(Context context) {
        this.context = context;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public void release() {
        context = null;
    }
}
