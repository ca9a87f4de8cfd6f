package com.tortanor;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A phone's microphone: what was recorded is in the output file once the recorder stops (an AMR
 * file, its header and a silent frame for each 20 ms the recorder ran). Robolectric's recorder
 * writes nothing. Registered for every test in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class PhoneMicrophone extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(recording(SystemClock.elapsedRealtime() - started));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Silence as the microphone records it for that long: the AMR header, then a frame for each 20 ms. */
    public static byte[] recording(long millis) {
        byte[] amr = new byte[6 + (int) (millis / 20)];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
        return amr;
    }
}
