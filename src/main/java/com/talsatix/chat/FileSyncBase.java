/*
 * Abstract contract for moving chat files: download writes the content stored under a key into a
 * file, upload returns the server's keys, and cancel stops work.
 */
package com.talsatix.chat;

import java.io.File;
import java.io.IOException;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class FileSyncBase {
    public abstract void download(String key, File file) throws FileSyncException;

    public abstract HttpFileSync.FileSyncResult upload(ChatMessageItem ci, File fileToUpload) throws
            FileSyncException, ConnectTimeoutException;

    public abstract void cancel() throws FileSyncException, IOException;
}
