package com.ixroto.kandy.message.file;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaFileStore;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;
import java.util.Locale;

/**
 * Provides the target files for downloaded media, placed under a parent directory
 * by account uri, content type and message uuid.
 */
public final class FileTargetProvider implements MediaFileStore {

    /** The parent directory for all files downloaded by media messages */
    private File directory;

    /**
     * Only null is rejected. The File is not checked for existence or for being a directory.
     */
    public FileTargetProvider(File directory) {
        if(directory != null) {
            this.directory = directory;
        }else {
            throw new IllegalArgumentException("Invalid path, may be path to file and not to direcotory");
        }
    }

    @Override
    public final File createMediaFile(UserUri accountUri, UserUri remoteUri, FileMessage messageRecord, boolean isThumbnail) {

        // When all three are null, the parent directory itself is returned. Any other combination
        // with a null accountUri or messageRecord throws NullPointerException below.
        if(accountUri == null && remoteUri == null && messageRecord == null) {
            return directory;
        }

        String parentDirPath   = directory.getAbsolutePath();
        String accountUserPath = accountUri.getUri();

        // Locale.ENGLISH keeps the folder name fixed on every device, so IMAGE always gives
        // "image" and never a locale-specific lower case.
        String directoryType = messageRecord.getContentType().name().toLowerCase(Locale.ENGLISH);

        String extension = messageRecord.getFileExtension();

        String filePrefixName = messageRecord.getUuid().toString();

        // fall back to the extension known for the mime type
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(messageRecord.getMimeType());
        }

        // With file key "jpg" the name is "<uuid>.jpg". If neither the key nor the mime lookup
        // gives an extension, the name is the bare uuid.
        return FileSystem.createDefaultDownloadPath(parentDirPath, accountUserPath,
                directoryType, isThumbnail,
                !TextUtils.isEmpty(extension) ?
                        (filePrefixName + "." + extension) :
                        filePrefixName);
    }

    @Override
    public final File getDirectory() {
        return directory;
    }

}
