package org.webrtc;

import java.nio.ByteBuffer;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class YuvHelper {
    /**
     * Copies an I420 frame into dst as packed planes, rotated by 0, 90, 180 or 270 degrees.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height, int rotationMode) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        rotatePlane(srcY, srcStrideY, width, height, dst, rotationMode);
        rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, rotationMode);
        rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int stride, int width, int height, ByteBuffer dst, int rotation) {
        boolean swap = rotation % 180 != 0;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sx;
                int sy;
                switch (rotation) {
                    case 90: sx = y; sy = height - 1 - x; break;
                    case 180: sx = width - 1 - x; sy = height - 1 - y; break;
                    case 270: sx = width - 1 - y; sy = x; break;
                    default: sx = x; sy = y; break;
                }
                dst.put(src.get(sy * stride + sx));
            }
        }
    }
}
