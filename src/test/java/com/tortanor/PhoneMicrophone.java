package com.tortanor;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A phone's microphone: what was recorded is in the output file once the recorder stops (an AMR
 * file, its header and silent frames). Robolectric's recorder writes nothing. Registered for every
 * test in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class PhoneMicrophone extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(recording());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A second of silence as the microphone records it: the AMR header, then 50 frames of 20 ms. */
    public static byte[] recording() {
        byte[] amr = new byte[6 + 50];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7c);
        return amr;
    }
}
