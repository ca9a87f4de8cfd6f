package com.ixroto.kandy.communication;

import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.services.events.MessageCallback;

import java.io.File;
import java.util.Locale;

/**
 * A file sent as a multipart form: the form carries a content type part and the file part, and
 * the upload progress goes to the listener.
 */
public final class MultipartAttachment {

    private static final String CONTENT_TYPE_PART = "Content-Type";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final File file;
    private final FormPart contentType;
    final MessageCallback listener;

    public MultipartAttachment(File file, MessageCallback listener) {
        this.file = file;
        this.listener = listener;
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null && extension.length() > 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        this.contentType = new FormPart(CONTENT_TYPE_PART, mimeType != null ? mimeType : DEFAULT_MIME_TYPE);
    }

    public final File getFile() {
        return file;
    }

    public final FormPart getContentType() {
        return contentType;
    }

    /**
     * A plain name and value form field.
     */
    public static final class FormPart {
        private final String name;
        private final String value;

        FormPart(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public final String getName() {
            return name;
        }

        public final String getValue() {
            return value;
        }
    }
}
