package com.talsatix.chat;

import java.util.UUID;

/**
 * What the IM manager hands its observers when a media upload or download of a message moves on:
 * the message's uuid and whether the transfer has completed or failed. The progress itself is
 * asked from the manager.
 */
public final class MediaTransferState {
    private final UUID uuid;
    private final boolean completed;
    private final boolean failed;

    public MediaTransferState(UUID uuid, boolean completed, boolean failed) {
        this.uuid = uuid;
        this.completed = completed;
        this.failed = failed;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isFailed() {
        return failed;
    }
}
