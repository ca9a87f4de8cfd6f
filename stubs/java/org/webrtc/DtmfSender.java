package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present, and tones(), where the phone (the host) sees the
 * tones sent.
 */
public class DtmfSender {
    private final StringBuilder tones = new StringBuilder();

    DtmfSender() {
    }

    public boolean canInsertDtmf() {
        return true;
    }

    /** Queues the tones; valid tones are 0-9, A-D, *, # and the comma. */
    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (tones == null || !tones.matches("[0-9A-Da-d*#,]*") || duration < 40 || duration > 6000) {
            return false;
        }
        this.tones.append(tones);
        return true;
    }

    /** The tones inserted so far, in the order sent. */
    public synchronized String tones() {
        return this.tones.toString();
    }
}
