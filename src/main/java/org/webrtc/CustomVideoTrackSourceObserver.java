/*
 * Wraps another capturer observer, forwarding each capture event to it, and on request turns one
 * captured frame into a JPEG snapshot. createSnapshot sets a flag and stores a callback under a
 * lock. The next onFrameCaptured clears the flag, rotates the frame to upright I420, reorders it
 * to NV21, compresses it to JPEG and hands the bytes to the callback in a ThreadManager task. The
 * delegate must be set before capture starts, as every callback forwards to it without a null
 * check.
 */
package org.webrtc;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.ixroto.mobile.core.webrtc.WebRTCVideoSnaphot;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CustomVideoTrackSourceObserver implements CapturerObserver {

    /**
     * Set by createSnapshot and cleared by the first frame that reads it, so one request yields at
     * most one snapshot.
     */
    private AtomicBoolean takeSnapshot = new AtomicBoolean(false);

    /**
     * Guards the pending callback, which the request thread writes and the dispatched task reads
     * and clears.
     */
    private ReentrantLock snapshotLock = new ReentrantLock();
    private WebRTCVideoSnaphot.WebRTCVideoSnaphotCreationCallback webRTCVideoSnaphotCreationCallback;
    private CapturerObserver delegate;


    /**
     * Copies the Y plane unchanged, then interleaves V and U. For a 4x2 frame, size is 8 and U
     * starts at 8, V at 10, so output bytes 8 to 11 become input 10, 8, 11, 9.
     */
    private byte [] I420toNV21(byte[] input, byte[] output, int width, int height) {
        if (output == null) {
            output = new byte[input.length];
        }
        int size = width * height;
        int quarter = size / 4;
        int vPosition = size + quarter; // Offset of V data in the original array
        int uPosition = size; // Offset of U data in the original array

        System.arraycopy(input, 0, output, 0, size); // Y is the same

        // Runs once per chroma sample, a quarter of size, writing V before U as NV21 requires.
        for (int outputPosition=size, i=uPosition, j=vPosition; i<vPosition; outputPosition+=2, i++, j++) {
            output[outputPosition] = input[j];
            output[outputPosition+1] = input[i];
        }
        return output;
    }


    public void createSnapshot(WebRTCVideoSnaphot.WebRTCVideoSnaphotCreationCallback webRTCVideoSnaphotCreationCallback) {
        snapshotLock.lock();
        try {
            // A second request made before a frame arrives only replaces the stored callback; the
            // earlier one is never called.
            this.takeSnapshot.compareAndSet(false, true);
            this.webRTCVideoSnaphotCreationCallback = webRTCVideoSnaphotCreationCallback;

        } finally {
            snapshotLock.unlock();

        }
    }

    @Override
    public void onCapturerStarted(boolean b) {
        delegate.onCapturerStarted(b);
    }

    @Override
    public void onCapturerStopped() {
        delegate.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(final VideoFrame videoFrame) {


        // The atomic read-and-clear means only one frame is converted even if several arrive at
        // once.
        if(takeSnapshot.getAndSet(false)) {

            VideoFrame.Buffer buffer = videoFrame.getBuffer();
            final int width = buffer.getWidth();
            final int height = buffer.getHeight();


            // Y plus the two quarter-size chroma planes, so 640x480 needs 460800 bytes; rotation
            // keeps this total.
            final int inputFrameSize = width * height * 3 / 2;

            // A 90 or 270 degree rotation swaps the dimensions, so the NV21 layout and JPEG use
            // these rotated sizes.
            final int outputFrameWidth = videoFrame.getRotatedWidth();
            final int outputFrameHeight = videoFrame.getRotatedHeight();
            final int outputFrameSize =  inputFrameSize;

            final VideoFrame.I420Buffer i420Buffer = buffer.toI420();

            ByteBuffer output = ByteBuffer.allocateDirect(outputFrameSize);
            YuvHelper.I420Rotate(
                    i420Buffer.getDataY(),i420Buffer.getStrideY(),
                    i420Buffer.getDataU(),i420Buffer.getStrideU(),
                    i420Buffer.getDataV(),i420Buffer.getStrideV(),
                    output,i420Buffer.getWidth(),i420Buffer.getHeight(),
                    videoFrame.getRotation()
            );
            // The I420 buffer from toI420 is reference counted and is released once the rotated
            // copy is made.
            i420Buffer.release();

            byte[] answer = I420toNV21(output.array(), null, outputFrameWidth, outputFrameHeight);

            final YuvImage yuvimage = new YuvImage(answer, ImageFormat.NV21,
                    outputFrameWidth, outputFrameHeight, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the whole image at quality 100.
            yuvimage.compressToJpeg(new Rect(0, 0, yuvimage.getWidth(), yuvimage
                    .getHeight()), 100, baos);

            final byte[] bytes = baos.toByteArray();


            ThreadManager.getInstance().dispatch(new Runnable() {
                @Override
                public void run() {
                    snapshotLock.lock();
                    try {
                        // Null when no callback is pending, for example one that an earlier task
                        // already consumed.
                        if (webRTCVideoSnaphotCreationCallback == null) {
                            return;
                        }
                        webRTCVideoSnaphotCreationCallback.onCreation(
                                new WebRTCVideoSnaphot(bytes, outputFrameWidth, outputFrameHeight,
                                        videoFrame.getRotation(), videoFrame.getTimestampNs()));
                        // Cleared so the same callback is not called for a later snapshot.
                        webRTCVideoSnaphotCreationCallback = null;

                    } finally {
                        snapshotLock.unlock();
                    }
                }


            });
        }
        // Every frame still reaches the delegate, after any snapshot work on this thread.
        delegate.onFrameCaptured(videoFrame);


    }

    public synchronized void setDelegate(CapturerObserver delegate) {
        this.delegate = delegate;
    }
}
