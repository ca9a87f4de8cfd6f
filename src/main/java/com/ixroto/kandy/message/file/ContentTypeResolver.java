package com.ixroto.kandy.message.file;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.services.chats.ContentType;

/**
 * Helper that resolves file extensions and message content types
 * from file names and mime types.
 */
public final class ContentTypeResolver {

    /**
     * Gets the extension of the file, or the one known for the mime type if the file has none.
     * @param fileUri the uri of file
     * @param mimeType the mime type of content
     * @return extension of file, from its name or from the mime type, may be null.
     */
    public static String getExtensionOrMime(String fileUri, String mimeType) {

        // An extension taken from the name wins. The mime lookup runs only when the name gives
        // none and a mime type is present, so the result can still be null.
        String extension = getFileExtension(fileUri);

        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        return extension;
    }


    /**
     * Resolves the content type of a message from its mime type.
     * @param mimeType the mime type, may be null
     */
    public static final ContentType getMediaType(String mimeType) {
        // Order matters, and matching is case-sensitive. Any "application/..." type is FILE before
        // the vcard test is reached. "text/x-vcard" and "text/directory" give CONTACT, while
        // "text/html" falls through to UNKNOWN.
        if(mimeType == null) {
            return ContentType.UNKNOWN;
        }else if(mimeType.startsWith("location")) {
            return ContentType.LOCATION;
        }else if (mimeType.startsWith("image")) {
            return ContentType.IMAGE;
        } else if (mimeType.startsWith("video")) {
            return ContentType.VIDEO;
        } else if (mimeType.startsWith("audio")) {
            return ContentType.AUDIO;
        } else if(mimeType.startsWith("text/plain")) {
            return ContentType.TEXT;
        }else if(mimeType.startsWith("application")) {
            return ContentType.FILE;
        }else if (mimeType.contains("vcard")) {
            return ContentType.CONTACT;
        }else if(mimeType.contains("text/directory")) {
            return ContentType.CONTACT;
        }
        return ContentType.UNKNOWN;
    }

    /**
     * Returns the text after the last dot of the given name.
     * @param fileUri the uri of file
     * @return extension without {@code .} or null, if the name has no extension.
     */
    public static String getFileExtension(final String fileUri) {
        //valid if filename is in format name.ext
        String fileExtension = null;
        int extensionLocation = -1;

        if (!TextUtils.isEmpty(fileUri)) {
            extensionLocation = fileUri.lastIndexOf(".");
            // The last dot in the whole string decides. "a.jpg" gives "jpg", "a.tar.gz" gives
            // "gz", and "name." or "name" give null.
            if (extensionLocation != -1 && extensionLocation < fileUri.length() - 1) {
                fileExtension = fileUri.substring(extensionLocation + 1);
            }
        }

        return fileExtension;
    }

    /**
     * Mime type known for the extension of the given name, or null when it has none or the
     * extension is unknown.
     * @param fileUri the uri of file
     */
    public static String resolveMimeType(final String fileUri) {
        String extension = getFileExtension(fileUri);
        return TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(java.util.Locale.US));
    }

}
