package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<VideoSink>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
