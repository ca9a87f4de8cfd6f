package com.talsatix;

import java.util.TimerTask;

/**
 * Stops the tone once its duration has elapsed.
 * Anonymous class created from TimerTask
 */
final class TonePlayer$1 extends TimerTask {
    final TonePlayer this0;

    TonePlayer$1(TonePlayer tonePlayer) {
        this0 = tonePlayer;
    }

    @Override
    public final void run() {
        // Shares toneLock with startTone and release so calls on the generator never overlap.
        synchronized (this0.toneLock) {
            this0.toneGenerator.stopTone();
        }
    }
}
