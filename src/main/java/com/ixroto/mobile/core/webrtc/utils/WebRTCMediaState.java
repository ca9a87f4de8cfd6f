package com.ixroto.mobile.core.webrtc.utils;

/**
 * To maintain local and remote media state 
 * 
 */
public class WebRTCMediaState {
    /**
     * local audio
     */
    public boolean localAudio;
    /**
     * local video
     */
    public boolean localVideo;
    /**
     * remote mute
     */
    public boolean remoteMute;
    /**
     * remote video
     */
    public boolean remoteVideo;

    /**
     * capture device
     */
    public int captureDevicePosition = -1;

    /**
     * Both aspect ratios start at 0 until assigned; captureDevicePosition starts at -1.
     */
    public float localVideoAspectRatio;

    public float remoteVideoAspectRatio;
}
