/*
 * Models a file attachment that starts from a device URI and travels in chat messages. The URI
 * constructor resolves the URI to a path and picks a mime type from the file extension. It then
 * queries the MediaStore through queryMedia and loadFromCursor, which subclasses override to add
 * columns, closes the cursor, and falls back to the file on disk for size and name. fromJson and
 * toJson exchange the same fields with a JSON message and leave out nulls and zeros. Getters and
 * setters expose the URI, thumbnail, UUID, server file id, name and progress tracker.
 */
package com.ixroto.kandy.chat.message.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.message.file.ContentTypeResolver;
import com.ixroto.kandy.message.file.ProgressTracker;
import com.ixroto.kandy.port.storage.FileSystem;
import com.ixroto.kandy.util.CursorUtils;
import com.ixroto.kandy.util.IdParser;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMessage extends BaseMessageData implements FileMessage {
    /**
     * After the URI constructor runs, this holds the resolved URI. Its path is used both as the
     * query's selection argument and as a file path.
     */
    protected Uri contentUri;
    protected Uri thumbnailUri;
    protected long dateAdded;
    protected long dateModified;
    /**
     * Returned by getState; initDefaults gives every instance a fresh one.
     */
    protected ProgressTracker metadata;
    /**
     * Random by default and replaced by content_uuid in fromJson; its string is also the fallback
     * file name.
     */
    protected UUID contentUuid;
    protected String fileName;
    /**
     * Cursor from the last queryMedia call. It stays null when the query throws, and the URI
     * constructor closes it once it has been read.
     */
    private Cursor queryCursor;
    protected String title;
    protected String fileExtension;
    /**
     * 0 means unknown: the URI constructor then measures the file, and toJson omits the key.
     */
    protected long fileLength;
    /**
     * Set only through setFileId and read through getFileId; it is not part of the JSON.
     */
    protected String mediaId;

    /**
     * Run by both constructors, so every instance starts with a UUID and a tracker.
     */
    private void initDefaults() {
        this.contentUuid = UUID.randomUUID();
        this.metadata = new ProgressTracker();
    }

    /**
     * The extension comes from the URI string first, then from fileName; for example, a path
     * ending in photo.jpg gives jpg and then image/jpeg. If no mime type results, an exception
     * stops construction.
     */
    protected void resolveMimeType() throws KandyGeneralException {
        this.fileExtension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
        if (TextUtils.isEmpty(this.fileExtension)) {
            this.fileExtension = ContentTypeResolver.getFileExtension(this.fileName);
        }
        if (!TextUtils.isEmpty(this.fileExtension)) {
            KandyLog.logInfo("KandyFileMessageData", "setMimeTypeFromUri: " + this.fileExtension.toLowerCase());
            this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.fileExtension);
        }
        if (this.mimeType == null) {
            throw new KandyGeneralException("Unsupported media file");
        }
    }

    /**
     * Bare instance with no URI and no query; its fields get values only from later calls such as
     * fromJson or the setters.
     */
    public MediaMessage() {
        initDefaults();
    }

    @Override
    protected String[] getProjection() {
        // Subclasses combine these columns with their own, and loadFromCursor reads each one by
        // name.
        return new String[]{MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED
                , MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.TITLE};
    }

    /**
     * @param desSipId    The destination of the message
     * @param uri         Content Uri
     */
    public MediaMessage(String desSipId, Uri uri) throws KandyGeneralException {
        super(desSipId);
        // A null URI is rejected before any other work, so resolveUri never sees null.
        if (uri == null){
            throw new KandyGeneralException("Invalid uri");
        }
        initDefaults();
        this.contentUri = uri;

        // This must come before resolveMimeType and queryMedia, which read the extension and the
        // path from the resolved URI.
        this.contentUri = resolveUri();
        resolveMimeType();
        // The call dispatches to subclass overrides, so a subclass's queryMedia and loadFromCursor
        // run here, before the subclass constructor body.
        queryMedia(getContentUri(), getProjection(), getMessageType());

        // The cursor is only needed while loadFromCursor runs, so it is closed right after.
        if (queryCursor != null)
            queryCursor.close();


        // When the MediaStore gave no size, the file on disk is measured. File.length returns 0
        // for a missing file, so the size can still end up 0.
        if (this.fileLength == 0) {
            KandyLog.logDebug("KandyFileMessageData", " File not from DB will create new File and then will get media size ");
            final File embeddedFile = new File(this.contentUri.getPath());
            this.fileLength = embeddedFile.length();
        }

        if (this.fileName == null) {
            final File embeddedFile = new File(this.contentUri.getPath());
            KandyLog.logDebug("KandyFileMessageData", " File not from DB will create new File and then will get name");
            final String embeddedFileName = embeddedFile.getName();
            // An empty name, as for the root path, falls back to the UUID string.
            if (embeddedFileName == null || TextUtils.isEmpty(embeddedFileName)) {
                this.fileName = this.contentUuid.toString();
            } else {
                this.fileName = embeddedFile.getName();
            }
        }
    }

    @Override
    protected void loadFromCursor(Cursor cursor) {
        // A null or empty cursor leaves every field as it is.
        if (cursor == null || cursor.getCount() <= 0) return;
        cursor.moveToFirst();
        // Each row overwrites the fields, so the last row wins; a null display name keeps the
        // earlier name.
        do {
            this.dateAdded = CursorUtils.readLong(cursor, MediaStore.Files.FileColumns.DATE_ADDED);
            this.dateModified = CursorUtils.readLong(cursor, MediaStore.Files.FileColumns.DATE_MODIFIED);
            String displayName = CursorUtils.readString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
            if (displayName != null) {
                this.fileName = displayName;
            }
            this.fileLength = CursorUtils.readLong(cursor, MediaStore.MediaColumns.SIZE);
            this.title = CursorUtils.readString(cursor, MediaStore.MediaColumns.TITLE);
        } while (cursor.moveToNext());
    }

    /**
     * Replaces the URI without a new query or mime lookup.
     */
    public final void setUri(final Uri uri) {
        this.contentUri = uri;
    }

    public final void setThumbnailUri(final Uri uri) {
        this.thumbnailUri = uri;
    }

    protected void queryMedia(final Uri contentUri, final String[] projections, final String messageType) {
        final ContentResolver contentResolver = Kandy.getContext().getContentResolver();
        String[] selectionPath = null;
        // The selection argument is the instance's own URI path, not the table URI passed in; with
        // no selection, no arguments are passed.
        if (messageType != null) {
            selectionPath = new String[]{this.contentUri.getEncodedPath()};
        }
        String sortOrder = null;
        try {
            this.queryCursor = contentResolver.query(contentUri, projections, messageType,
                    selectionPath, sortOrder);
        } catch (final Exception ex) {
            KandyLog.logWarn("KandyFileMessageData", "queryForDataFromUri: " + ex.getLocalizedMessage());
        }
        loadFromCursor(this.queryCursor);
    }

    @Override
    protected String getMessageType() {
        // Matches rows whose _data column equals the bound path.
        return MediaStore.MediaColumns.DATA + "=?";
    }

    protected Uri resolveUri() {
        // The result replaces contentUri in the URI constructor.
        return FileSystem.getRealPathFromUri(this.contentUri);
    }

    @Override
    protected Uri getContentUri() {
        // The external Files table covers all media kinds; subclasses narrow it to their own
        // table.
        return MediaStore.Files.getContentUri("external");
    }

    public final void setMetadata(final ProgressTracker metadata) {
        this.metadata = metadata;
    }

    @Override
    public final void setFileId(final String fileId) {
        this.mediaId = fileId;
    }

    @Override
    public final void setUuid(final UUID uuid) {
        this.contentUuid = uuid;
    }

    public final void setContentName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void fromJson(final JSONObject messageObj) {
        // Each key below is read on its own; a missing one logs a warning and keeps the current
        // value.
        super.fromJson(messageObj);
        try {
            this.contentUuid = IdParser.parseUuid(messageObj.getString("content_uuid"));
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.fileExtension = messageObj.getString("file_extension");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.fileLength = messageObj.getLong("file_length_bytes");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.dateAdded = messageObj.getLong("media_date_added");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            this.dateModified = messageObj.getLong("media_date_modified");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        try {
            // A non-empty content_name wins, and an empty one falls back to the content_uuid
            // string. A missing content_name key leaves fileName as it was.
            String tmpFileName = messageObj.getString("content_name");
            if(!TextUtils.isEmpty(tmpFileName))
                this.fileName = tmpFileName;
            else
                this.fileName = messageObj.getString("content_uuid");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyFileMessageData", "initFromJson: " + e.getLocalizedMessage());
        }

        // Replaces the file_extension value just read, deriving the extension from the name and
        // mime type instead.
        this.fileExtension = ContentTypeResolver.getExtensionOrMime(this.fileName, this.mimeType);
    }

    @Override
    public JSONObject toJson() {
        // Null and zero fields are left out, so a bare instance writes only the base fields plus
        // content_uuid.
        final JSONObject messageObj = super.toJson();
        if (this.contentUuid != null) {
            try {
                messageObj.put("content_uuid", this.contentUuid);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.fileExtension != null) {
            try {
                messageObj.put("file_extension", this.fileExtension);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.fileLength != 0) {
            try {
                messageObj.put("file_length_bytes", this.fileLength);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.dateAdded != 0) {
            try {
                messageObj.put("media_date_added", this.dateAdded);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.dateModified != 0) {
            try {
                messageObj.put("media_date_modified", this.dateModified);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (this.fileName != null) {
            try {
                messageObj.put("content_name", this.fileName);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyFileMessageData", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        return messageObj;
    }

    @Override
    public final long getSize() {
        return this.fileLength;
    }

    @Override
    public final Uri getUri() {
        return this.contentUri;
    }

    @Override
    public final Uri getThumbnailUri() {
        return this.thumbnailUri;
    }

    /**
     * Returns the file name.
     */
    @Override
    public final String getContentName() {
        return this.fileName;
    }

    @Override
    public final ProgressTracker getState() {
        return this.metadata;
    }

    @Override
    public final UUID getUuid() {
        return this.contentUuid;
    }

    @Override
    public final String getFileId() {
        return this.mediaId;
    }

    @Override
    public final String getFileExtension() {
        return this.fileExtension;
    }

    @Override
    public ContentType getContentType() {
        // Generic file content; subclasses report their own type.
        return ContentType.FILE;
    }

    @Override
    public boolean isFileBacked() {
        return true;
    }
}
