package com.ixroto.kandy.message.file;

import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.chats.UploadStatus;

/**
 * Holds the progress and state of a transfer.
 */
public final class ProgressTracker implements MessageStatusInfo {

    /**
     * The byte counts appear only in toString. No getter returns them, and progress is not
     * computed from them.
     */
    private long bytesTransferred;

    private long bytesExpected;

    private int progress;

    /**
     * Starts as NONE, so getStatus() is non-null until setState(null) is called.
     */
    private UploadStatus state = UploadStatus.NONE;

    /**
     * @return the progress of the transfer
     */
    @Override
    public final int getProgress() {
        return progress;
    }

    /**
     * Sets the progress of the transfer.
     *
     * @see #getStatus()
     */
    public final void setProgress(int progress) {
        // Stored as given with no range check. This is the value getProgress() returns.
        this.progress = progress;
    }

    /**
     * Sets the total number of bytes that have been transferred so far.
     *
     * @param bytesTransferred The number of bytes currently transferred
     */
    public final void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public final void setState(UploadStatus state) {
        this.state = state;
    }

    /**
     * @return The upload state.
     * @see UploadStatus
     */
    @Override
    public final UploadStatus getStatus() {
        return state;
    }

    /**
     * Sets the total number of bytes to be transferred.
     *
     * @param bytesExpected The number of bytes expected
     */
    public final void setBytesExpected(long bytesExpected) {
        this.bytesExpected = bytesExpected;
    }

    @Override
    public final String toString() {
        return "KandyTransferProgress [byteTransfer=" + bytesTransferred
                + ", byteExpected=" + bytesExpected
                + ", progress=" + progress
                + ", state=" + state + "]";
    }

}
