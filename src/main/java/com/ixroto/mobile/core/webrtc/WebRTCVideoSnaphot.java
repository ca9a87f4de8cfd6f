/*
 * Holds one captured video frame's bytes with its width, height, rotation and timestamp. The array
 * is stored and returned as passed, without copying.
 */
package com.ixroto.mobile.core.webrtc;

public class WebRTCVideoSnaphot {

    private byte[] data;
    private int width;
    private int height;
    private int rotation;
    private long timeStamp;


    public WebRTCVideoSnaphot(byte[] data, int width, int height, int rotation, long timeStamp) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timeStamp = timeStamp;
    }

    /**
     * Hands a finished snapshot to whoever requested it.
     */
    public interface WebRTCVideoSnaphotCreationCallback{
        void onCreation(final WebRTCVideoSnaphot snaphot);
    }

    public byte[] getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getWidth() {
        return width;
    }
}
