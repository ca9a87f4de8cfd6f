package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    private final String id;
    private Object observer;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    /** The observer is told of remote track changes; this stand-in makes none after creation. */
    public void addMediaStreamObserver(Object observer) {
        this.observer = observer;
    }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
        observer = null;
    }
}
