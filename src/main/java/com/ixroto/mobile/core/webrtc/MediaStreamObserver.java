/*
 * Reacts to remote track changes for one WebRTCCall by editing the call's remote stream and
 * refreshing its remote view. Audio additions and removals are only logged. Video changes rewrite
 * the stream's video track list and then rebind the view through updateVideoTrack, which also runs
 * once at construction.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.view.VideoView;

import org.webrtc.AudioTrack;
import org.webrtc.VideoTrack;

public class MediaStreamObserver {

    private WebRTCCall webRTCCall;
    private String TAG = "MediaStreamObserver";

    MediaStreamObserver(WebRTCCall webRTCCall) {
        this.webRTCCall = webRTCCall;
        updateVideoTrack();
    }

    /**
     * Sets the call's remote view to null and then back to the same view, so setRemoteVideoView
     * runs again against the current tracks.
     */
    private void updateVideoTrack() {
        VideoView videoView = webRTCCall.remoteVideoView;
        webRTCCall.setRemoteVideoView(null);
        webRTCCall.setRemoteVideoView(videoView);
    }

    public void onAddAudioTrack(AudioTrack remoteAudioTrack) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Remote peer added audio track: " + remoteAudioTrack.id());
    }

    public void onAddVideoTrack(VideoTrack remoteVideoTrack) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Remote peer added video track: " + remoteVideoTrack.id());
        // The list is cleared before adding, so afterwards the stream holds only the newest remote
        // video track.
        webRTCCall.remoteMediaStream.videoTracks.clear();
        webRTCCall.remoteMediaStream.videoTracks.add(remoteVideoTrack);
        updateVideoTrack();
    }

    public void onRemoveAudioTrack(AudioTrack audioTrack) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Remote peer removed audio track: " + audioTrack.id());
    }

    public void onRemoveVideoTrack(VideoTrack videoTrack) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Remote peer removed video track: " + videoTrack.id());
        if (webRTCCall.remoteMediaStream != null) {
            webRTCCall.remoteMediaStream.videoTracks.clear();
            updateVideoTrack();
        }
    }

}
