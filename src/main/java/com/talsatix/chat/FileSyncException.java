/*
 * Checked wrapper that carries any file transfer failure as its cause.
 */
package com.talsatix.chat;

public final class FileSyncException extends Exception {

    public FileSyncException(Exception e) {
        super(e);
    }

}
