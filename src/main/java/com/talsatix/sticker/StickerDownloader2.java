package com.talsatix.sticker;

import android.support.annotation.NonNull;

import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class StickerDownloader2 {
    private static final String TAG = "r";

    /**
     * Synchronous files download. Requires execution at worker thread.
     *
     * @param path           url of the file
     * @param destination    file to store data
     */
    public static void downloadFile(String path, @NonNull File destination) {
        // Errors are logged and swallowed; on failure the destination file is removed.
        InputStream is = null;
        OutputStream os = null;
        try {
            // Make sure the parent directory exists.
            final File parent = destination.getParentFile();
            // mkdirs result is ignored. If it fails, FileOutputStream throws and the error is
            // logged below.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // Copy the file contents.
            is = new URL(path).openStream();
            os = new FileOutputStream(destination);
            FileHelper.copyStream(is, os);
        } catch (IOException e) {
            LogManager2.logger.error(TAG + ":download, failed " + e.getLocalizedMessage());
            destination.delete();
        } finally {
            // Each stream is closed on its own, so a failure closing one does not skip the other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
