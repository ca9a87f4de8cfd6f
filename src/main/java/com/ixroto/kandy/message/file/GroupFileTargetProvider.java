package com.ixroto.kandy.message.file;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.group.Group;
import com.ixroto.kandy.api.services.group.MediaFileResolver;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;
import java.util.Locale;

/**
 * Provides the target files for media downloaded by group messages, placed under a parent directory
 * by content type and message uuid.
 */
public final class GroupFileTargetProvider implements MediaFileResolver {

    /** The parent directory for all files downloaded by media messages */
    private File directory;

    /**
     * Only null is rejected. The File is not checked for existence or for being a directory.
     */
    public GroupFileTargetProvider(File directoryPath) {
        if(directoryPath != null) {
            this.directory = directoryPath;
        }else {
            throw new IllegalArgumentException("Invalid path, may be path to file and not to direcotory");
        }
    }

    @Override
    public final File getFile(Group group, FileMessage messageRecord) {

        // Unlike FileTargetProvider there is no null guard here, so a null messageRecord throws
        // NullPointerException.
        String parentDirPath   = directory.getAbsolutePath();

        String directoryType = messageRecord.getContentType().name().toLowerCase(Locale.ENGLISH);

        String extension = messageRecord.getFileExtension();

        String filePrefixName = messageRecord.getUuid().toString();

        // fall back to the extension known for the mime type
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(messageRecord.getMimeType());
        }

        // A fixed segment takes the place of an account path, so files of all groups share one
        // folder. The thumbnail flag is always false.
        return FileSystem.createDefaultDownloadPath(parentDirPath, "goups",
                directoryType, false,
                !TextUtils.isEmpty(extension) ?
                        (filePrefixName + "." + extension) :
                        filePrefixName);
    }

}
