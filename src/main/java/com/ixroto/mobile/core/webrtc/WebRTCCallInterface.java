/*
 * Callbacks a call reports to its owner: ICE connection state changes, ICE candidates as JSON,
 * codec and remote host details with the call start time, and media state changes.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.core.webrtc.utils.WebRTCMediaState;

import org.json.JSONObject;

public interface WebRTCCallInterface {

    enum WRTCConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    void didChangeIceConnectionState(WRTCConnectionState newState);

    void onIceCandidate(JSONObject candidate);

    void additionalInfo(String videoCodec, String remoteHostname, long callStartTime);

    void webRTCMediaStateChanged(WebRTCMediaState mediaState);
}
