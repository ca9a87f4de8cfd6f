/*
 * Builder setters ignore their arguments and the sources and tracks made here are bound to
 * nothing, unlike the library, which applies the given modules and factories.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity severity;

        private InitializationOptions(Loggable loggable, Logging.Severity severity) {
            this.loggable = loggable;
            this.severity = severity;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity severity = Logging.Severity.LS_NONE;

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, severity);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    public static void initialize(InitializationOptions options) {
        Logging.injectLoggable(options.loggable, options.severity);
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // A disposed factory gives null here, where the library throws IllegalStateException.
        return disposed ? null : new PeerConnection(constraints, observer);
    }

    public void dispose() {
        disposed = true;
    }
}
