package com.talsatix.conference;

/**
 * This class works as the options model of a call:
 * a name and flags which are all enabled by default.
 */
public final class CallOptions {

    /**
     * Enabled or not.
     */
    private boolean enabled = true;

    /**
     * Audio enabled or not.
     */
    private boolean audioEnabled = true;

    /**
     * Video enabled or not.
     */
    private boolean videoEnabled = true;

    /**
     * ACK enabled or not.
     */
    private boolean ackEnabled = true;

    /**
     * name of the participant.
     */
    private String name;

    /**
     *
     * @return name
     */
    public final String getName() {
        // Null until setName is called.
        return name;
    }

    /**
     * Set the name.
     * @param newName new name
     */
    public final void setName(final String newName) {
        this.name = newName;
    }

    /**
     * Checks if the call is enabled.
     *
     * @return true if enabled
     */
    public final boolean isEnabled() {
        // Every flag starts true, so a fresh instance has everything enabled until a setter turns
        // it off.
        return enabled;
    }

    /**
     *
     * @param newEnabled newEnabled
     */
    public final void setEnabled(final boolean newEnabled) {
        this.enabled = newEnabled;
    }

    /**
     * audioEnabled.
     * @param newAudioEnabled newAudioEnabled
     */
    public final void setAudioEnabled(final boolean newAudioEnabled) {
        this.audioEnabled = newAudioEnabled;
    }

    /**
     * videoEnabled.
     * @param newVideoEnabled newVideoEnabled
     */
    public final void setVideoEnabled(final boolean newVideoEnabled) {
        this.videoEnabled = newVideoEnabled;
    }

    /**
     * ackEnabled.
     * @param newAckEnabled newAckEnabled
     */
    public final void setAckEnabled(final boolean newAckEnabled) {
        this.ackEnabled = newAckEnabled;
    }
}
