package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
