/*
 * Shrinks a video before sending by decoding its frames into a GL texture, redrawing them at a
 * smaller size into an H.264 encoder's input surface, and muxing the encoder's output with the
 * untouched source audio into an MP4 in the cache directory. compress decides whether any work is
 * needed and picks the output size, then transcode runs the extractor, decoder, OutputSurface,
 * InputSurface, encoder and muxer chain on the calling thread until the encoder reports end of
 * stream. InputSurface must be made current before OutputSurface is built, because OutputSurface's
 * constructor and drawing issue GL calls against that context. Any failure falls back to the
 * original path.
 */
package com.talsatix.util.video.compress;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.PendingMessageCallback;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Makes a video smaller before it is sent: the frames are decoded, drawn at the size that fits
 * reduce_video_size_width x reduce_video_size_height (either orientation) and encoded again as
 * H.264 at reduce_video_bitrate; the audio track is copied as it is. Needs API 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class MediaController {

    /**
     * H.264 MIME type, used both to create the encoder and to describe its output format.
     */
    private static final String VIDEO_MIME = "video/avc";
    /**
     * Frame rate and key-frame interval declared to the encoder; each frame's actual timestamp is
     * set separately from the decoded frame's presentation time.
     */
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    /**
     * Microseconds each dequeue call may wait (10 ms), so one pass of the transcode loop does not
     * stall long on one codec while another has work ready.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Used for its cache directory, where the compressed files are written.
     */
    private final Context context;

    public MediaController(Context context) {
        this.context = context;
    }

    /**
     * Compresses the item's video file.
     *
     * @return the path of the compressed file, or the item's own path when the video is small
     * enough already or cannot be converted
     */
    public String compress(ChatMessageItem item, PendingMessageCallback callback) {
        final String source = item.getData();
        int width = item.getVideoWidth();
        int height = item.getVideoHeight();
        int bitrate = FeatureConfig.getInt("reduce_video_bitrate");
        // The larger configured limit caps the video's longer side and the smaller caps its
        // shorter side, so one pair of limits fits both portrait and landscape sources.
        int maxLong = Math.max(FeatureConfig.getInt("reduce_video_size_width"), FeatureConfig.getInt("reduce_video_size_height"));
        int maxShort = Math.min(FeatureConfig.getInt("reduce_video_size_width"), FeatureConfig.getInt("reduce_video_size_height"));
        // Without a path, a known size, a positive limit and a positive bitrate no conversion is
        // tried; the source is returned as is, which is null when the path is null.
        if (source == null || width <= 0 || height <= 0 || maxShort <= 0 || bitrate <= 0) {
            return source;
        }
        // Never enlarges: the smaller of the two side ratios, capped at 1. With limits 1280 and
        // 720, a 1920x1080 source gives min(1280/1920, 720/1080) = 0.667, and a 1080x1920 one
        // gives the same; a 640x480 source gives min(2.0, 1.5), capped to 1.
        float scale = Math.min(1f, Math.min(maxLong / (float) Math.max(width, height), maxShort / (float) Math.min(width, height)));
        long durationMs = item.getMediaDurationMs();
        // Average bits per second from the file size, audio and container included: bytes * 8 *
        // 1000 / ms, so 5,000,000 bytes over 10,000 ms is 4,000,000. An unknown duration yields
        // Long.MAX_VALUE, which always exceeds the target and forces a conversion.
        long sourceBitrate = durationMs > 0 ? new File(source).length() * 8000L / durationMs : Long.MAX_VALUE;
        // The original is kept only when no downscale is needed and its bitrate is already at or
        // below the target.
        if (scale >= 1f && sourceBitrate <= bitrate) {
            return source;
        }
        // Encoders take sizes in 16-pixel blocks.
        int outWidth = Math.max(16, Math.round(width * scale) / 16 * 16);
        // Each side is rounded, then cut down to a multiple of 16, with 16 as the floor. At scale
        // 0.667, 1920x1080 becomes 1280x720; at scale 0.75 a height of 480 gives 360, cut to 352.
        int outHeight = Math.max(16, Math.round(height * scale) / 16 * 16);
        // The caller receives this path, so the file stays in the cache directory after return.
        File target = new File(context.getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        try {
            // Sizes stay in the coded orientation; the rotation is passed on to be recorded as the
            // muxer's orientation hint.
            transcode(source, target.getPath(), outWidth, outHeight, bitrate, item.getRotation());
            LogManager.logger.debug("MediaController:compress " + width + "x" + height + " -> " + outWidth + "x" + outHeight
                    + " " + new File(source).length() + " -> " + target.length() + " bytes");
            return target.getPath();
        } catch (Exception e) {
            LogManager.logger.error("MediaController:compress failed: " + e);
            target.delete();
            return source;
        }
    }

    /**
     * Index of the first track whose MIME type starts with the prefix, or -1 when none does;
     * tracks with no MIME type are skipped.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two extractors open the same file so video and audio can be read independently: video
     * samples are consumed while encoding, the audio track is copied in a second pass afterwards.
     */
    private void transcode(String source, String target, int width, int height, int bitrate, int rotation) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        try {
            videoExtractor.setDataSource(source);
            int videoTrack = selectTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                throw new IOException("no video track");
            }
            videoExtractor.selectTrack(videoTrack);
            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
            audioExtractor.setDataSource(source);
            int audioTrack = selectTrack(audioExtractor, "audio/");
            // A file with no audio track still converts; the muxer then gets only the video track.
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
            }

            MediaFormat outputFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            // The surface colour format makes the encoder read frames from its own Surface instead
            // of byte buffers; createInputSurface is only allowed between configure and start,
            // hence the order below.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = new InputSurface(encoder.createInputSurface());
            // Made current before OutputSurface is created, so that class's program, texture and
            // drawing all live in this EGL context.
            inputSurface.makeCurrent();
            encoder.start();

            outputSurface = new OutputSurface();
            // The decoder is chosen from the source track's MIME type, so any format the device
            // can decode is accepted.
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // A decoder with an output surface turns the frames by the track's rotation; here the
            // muxer's orientation hint does that, so the decoder must keep them as coded.
            inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
            // Decoded frames are rendered into OutputSurface's Surface rather than read from byte
            // buffers.
            decoder.configure(inputFormat, outputSurface.surface, null, 0);
            decoder.start();

            muxer = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The orientation hint has to be set before muxer.start, which only happens once the
            // encoder reports its output format.
            muxer.setOrientationHint(rotation);

            // The muxer track indexes stay -1 until the encoder's output format arrives; the audio
            // one stays -1 when the source has no audio.
            int muxerVideoTrack = -1;
            int muxerAudioTrack = -1;
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] decoderInputs = decoder.getInputBuffers();
            ByteBuffer[] encoderOutputs = encoder.getOutputBuffers();

            // Each pass does at most one step per stage: feed one sample to the decoder, move one
            // decoded frame to the encoder, drain one encoded buffer to the muxer. The loop ends
            // only on the encoder's end-of-stream buffer.
            while (!encoderDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = videoExtractor.readSampleData(decoderInputs[index], 0);
                        // A negative size means the track is exhausted; an empty buffer flagged
                        // END_OF_STREAM tells the decoder no input follows.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoExtractor.getSampleTime(), 0);
                            videoExtractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        // Releasing with render true sends the frame to the decoder's surface;
                        // empty buffers, such as the final end-of-stream one, are released without
                        // rendering.
                        boolean render = info.size > 0;
                        decoder.releaseOutputBuffer(index, render);
                        if (render) {
                            // Waits until the frame reaches the SurfaceTexture, then draws it
                            // across the whole encoder surface, which stretches it to the output
                            // width and height.
                            outputSurface.awaitNewImage();
                            outputSurface.drawImage();
                            // Microseconds to nanoseconds: 33,333 µs becomes 33,333,000 ns;
                            // swapBuffers then submits the drawn frame to the encoder.
                            inputSurface.setPresentationTime(info.presentationTimeUs * 1000);
                            inputSurface.swapBuffers();
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true;
                            // With the decoder drained, end of input is signalled on the encoder
                            // surface; the encoder later emits the end-of-stream buffer that stops
                            // the loop.
                            encoder.signalEndOfInputStream();
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputs = encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Tracks can only be added once the encoder's real format is known, and none
                    // after start, which is why the audio track is added here too.
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0) {
                        muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
                    }
                    muxer.start();
                } else if (index >= 0) {
                    // Codec config buffers are skipped because the format passed to addTrack
                    // already carries that data; buffers arriving before the muxer has started are
                    // dropped as well.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0 && muxerVideoTrack >= 0) {
                        ByteBuffer data = encoderOutputs[index];
                        // Position and limit narrow the buffer to the valid bytes the encoder
                        // reported.
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(muxerVideoTrack, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // Evaluated for every released buffer; the flag on the final one ends the
                    // loop.
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Without a format change the muxer never started and stop would throw, so a clearer
            // error is raised instead.
            if (muxerVideoTrack < 0) {
                throw new IOException("encoder gave no output format");
            }
            if (muxerAudioTrack >= 0) {
                // Audio is copied sample by sample without re-encoding, after all video is
                // written; each sample must fit in this 256 KiB buffer, which is reused.
                ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
                while (true) {
                    info.offset = 0;
                    info.size = audioExtractor.readSampleData(buffer, 0);
                    if (info.size < 0) {
                        break;
                    }
                    info.presentationTimeUs = audioExtractor.getSampleTime();
                    // Only the sync flag is carried over, as the muxer's key-frame flag; other
                    // sample flags are dropped.
                    info.flags = (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(muxerAudioTrack, buffer, info);
                    audioExtractor.advance();
                }
            }
            // Finalises the MP4; when an exception skips this, compress deletes the file.
            muxer.stop();
        } finally {
            // The codecs and muxer go first; OutputSurface deletes its GL program while
            // InputSurface's context is still current, and InputSurface, released last, tears down
            // EGL.
            videoExtractor.release();
            audioExtractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            if (outputSurface != null) {
                outputSurface.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    /** The encoder's input surface as an EGL window the frames are drawn into. */
    private static final class InputSurface {
        /**
         * Passed with value 1 in the config attribute list below.
         */
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;
        private final Surface surface;
        private EGLDisplay display;
        private EGLContext eglContext;
        private EGLSurface eglSurface;

        /**
         * Builds an EGL display, an OpenGL ES 2 context and a window surface over the encoder's
         * Surface, throwing at the first failing step; the Surface is owned here and released in
         * release().
         */
        InputSurface(Surface surface) throws IOException {
            this.surface = surface;
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major and minor version numbers are written to indexes 0 and 1 of the same
            // array.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new IOException("EGL init failed");
            }
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested; a count of 0 means nothing matched 8-bit RGB with ES 2
            // rendering.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new IOException("no EGL config");
            }
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            if (eglContext == null || eglSurface == null) {
                throw new IOException("EGL surface failed");
            }
        }

        /**
         * Has to be called on the transcode thread before any GL call, including OutputSurface's
         * constructor.
         */
        void makeCurrent() {
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        }

        /**
         * Stamps the next swapped frame, and the encoder uses it as that frame's presentation
         * time; it must come before swapBuffers.
         */
        void setPresentationTime(long nanos) {
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos);
        }

        void swapBuffers() {
            EGL14.eglSwapBuffers(display, eglSurface);
        }

        /**
         * The context is unbound before the surface and context are destroyed, then the display is
         * terminated and the encoder's Surface released.
         */
        void release() {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglTerminate(display);
            surface.release();
        }
    }

    /** The decoder's output: a texture that each decoded frame lands in, drawn to the full view. */
    private static final class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Passes the vertex position through and transforms the texture coordinate by the
         * SurfaceTexture's matrix.
         */
        private static final String VERTEX_SHADER = "uniform mat4 uSTMatrix;\n"
                + "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
                + "void main() {\n  gl_Position = aPosition;\n  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n";
        /**
         * Samples the external OES texture the decoder writes to; the extension line is required
         * for samplerExternalOES.
         */
        private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\n"
                + "void main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
        /** x, y, z, u, v of a full-view triangle strip. */
        private static final float[] VERTICES = {-1, -1, 0, 0, 0, 1, -1, 0, 1, 0, -1, 1, 0, 0, 1, 1, 1, 0, 1, 1};

        private final SurfaceTexture surfaceTexture;
        final Surface surface;
        /**
         * Guards frameAvailable, which onFrameAvailable sets and awaitNewImage clears.
         */
        private final Object frameLock = new Object();
        private boolean frameAvailable;
        private final float[] transform = new float[16];
        private final FloatBuffer vertices;
        private final int program;
        private final int textureId;

        /**
         * Needs the GL context made current by InputSurface. Links the two shaders, sets up the
         * external texture with linear filtering and edge clamping, and wraps it in a
         * SurfaceTexture whose Surface goes to the decoder.
         */
        OutputSurface() throws IOException {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                throw new IOException("GL program: " + GLES20.glGetProgramInfoLog(program));
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Four bytes per float in native byte order for GL; the position is reset after put so
            // GL reads from the first vertex.
            vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(VERTICES).position(0);
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }

        /**
         * Returns the shader handle, or throws with GL's compile log when compilation fails.
         */
        private static int loadShader(int type, String source) throws IOException {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                throw new IOException("GL shader: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }

        /** Waits (at most 2.5 s) for the decoder's frame and latches it into the texture. */
        void awaitNewImage() throws IOException {
            synchronized (frameLock) {
                // The remaining time is recomputed on each wakeup, so spurious or early wakeups
                // never stretch the total wait past 2.5 s.
                long deadline = System.currentTimeMillis() + 2500;
                while (!frameAvailable) {
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw new IOException("frame wait timed out");
                    }
                    try {
                        frameLock.wait(wait);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // Cleared before leaving, so the next call waits for the next frame.
                frameAvailable = false;
            }
            // Latches the newest frame into the texture; it runs outside the lock on the thread
            // owning the GL context.
            surfaceTexture.updateTexImage();
        }

        void drawImage() {
            surfaceTexture.getTransformMatrix(transform);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            vertices.position(0);
            // Stride 20 bytes is five floats per vertex: the position reads three floats from
            // offset 0 and the texture coordinate two floats from offset 3.
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
            GLES20.glEnableVertexAttribArray(position);
            vertices.position(3);
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 20, vertices);
            GLES20.glEnableVertexAttribArray(coord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, transform, 0);
            // Four vertices as a triangle strip form two triangles covering the whole surface.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Deletes the GL program, so the GL context must still be current, which is why transcode
         * releases this before InputSurface.
         */
        void release() {
            surface.release();
            surfaceTexture.release();
            GLES20.glDeleteProgram(program);
        }
    }
}
