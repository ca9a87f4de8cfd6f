/*
 * Enumerates four audio output routes: earpiece, speaker, headphones, Bluetooth.
 */
package com.talsatix.camera;

public enum AudioOutput {
    EARPIECE, SPEAKER, HEADPHONES, BLUETOOTH
}
