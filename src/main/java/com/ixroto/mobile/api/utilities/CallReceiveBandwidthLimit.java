package com.ixroto.mobile.api.utilities;

/**
 * Audio/Video input call bandwidth configuration object
 */

public class CallReceiveBandwidthLimit {

    /**
     * Package-private fields. Units are kbps, as the getters state, and no constructor or setter
     * checks the range.
     */
    int audioReceiveBandwidth;
    int videoReceiveBandwidth;

    /**
     * Both limits start at 0.
     */
    public CallReceiveBandwidthLimit(){

    }

    public CallReceiveBandwidthLimit(int audioReceiveBandwidth, int videoReceiveBandwidth) {
        this.audioReceiveBandwidth = audioReceiveBandwidth;
        this.videoReceiveBandwidth = videoReceiveBandwidth;
    }

    /**
     * Get audio receive bandwidth value
     *
     * @return Result audio bandwidth value in kbps
     */
    public int getAudioReceiveBandwidth() {
        return audioReceiveBandwidth;
    }

    /**
     * Get video receive bandwidth value
     *
     * @return Result video bandwidth value in kbps
     */
    public int getVideoReceiveBandwidth() {
        return videoReceiveBandwidth;
    }

    /**
     * Set audio receive bandwidth value
     */
    public void setAudioReceiveBandwidth(int audioReceiveBandwidth) {
        this.audioReceiveBandwidth = audioReceiveBandwidth;
    }

    /**
     * Set video receive bandwidth value
     */
    public void setVideoReceiveBandwidth(int videoReceiveBandwidth) {
        this.videoReceiveBandwidth = videoReceiveBandwidth;
    }
}
