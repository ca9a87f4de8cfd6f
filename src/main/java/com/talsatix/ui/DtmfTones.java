/*
 * Translates the twelve dial pad key codes (digits, star and pound) into ToneGenerator DTMF tone
 * constants.
 */
package com.talsatix.ui;

import android.media.ToneGenerator;
import android.view.KeyEvent;

/**
 * Maps dial pad key codes to the DTMF tones of ToneGenerator.
 */
public final class DtmfTones {

    /**
     * Has only static members, and the private constructor stops instances from being made.
     */
    private DtmfTones() {
    }

    /**
     * The DTMF tone for a digit, star or pound key; any other key gets ToneGenerator.TONE_UNKNOWN.
     */
    public static int fromKeyCode(int keyCode) {
        // Each case maps one key to one tone, e.g. KEYCODE_STAR gives TONE_DTMF_S and
        // KEYCODE_POUND gives TONE_DTMF_P. Keys not listed, such as the KEYCODE_NUMPAD_ digits,
        // fall to the default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return ToneGenerator.TONE_DTMF_0;
            case KeyEvent.KEYCODE_1:
                return ToneGenerator.TONE_DTMF_1;
            case KeyEvent.KEYCODE_2:
                return ToneGenerator.TONE_DTMF_2;
            case KeyEvent.KEYCODE_3:
                return ToneGenerator.TONE_DTMF_3;
            case KeyEvent.KEYCODE_4:
                return ToneGenerator.TONE_DTMF_4;
            case KeyEvent.KEYCODE_5:
                return ToneGenerator.TONE_DTMF_5;
            case KeyEvent.KEYCODE_6:
                return ToneGenerator.TONE_DTMF_6;
            case KeyEvent.KEYCODE_7:
                return ToneGenerator.TONE_DTMF_7;
            case KeyEvent.KEYCODE_8:
                return ToneGenerator.TONE_DTMF_8;
            case KeyEvent.KEYCODE_9:
                return ToneGenerator.TONE_DTMF_9;
            case KeyEvent.KEYCODE_STAR:
                return ToneGenerator.TONE_DTMF_S;
            case KeyEvent.KEYCODE_POUND:
                return ToneGenerator.TONE_DTMF_P;
            // Callers can compare the result with TONE_UNKNOWN to tell an unmapped key from a real
            // tone.
            default:
                return ToneGenerator.TONE_UNKNOWN;
        }
    }
}
