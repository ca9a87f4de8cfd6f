package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MediaAttachment;
import com.ixroto.kandy.message.file.ContentTypeResolver;
import com.ixroto.kandy.port.device.ContactUtils;
import com.ixroto.kandy.util.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends {@link MediaMessage} and implements {@link MediaAttachment};
 * it represents the contact (vcard) message data.
 */
public final class ContactMessageData extends MediaMessage implements MediaAttachment {

    /** The display name of the contact */
    private String displayName;

    /** The original uri of the contact, kept before it is resolved to a file. */
    private Uri contactUri;

    /**
     * Default empty constructor of class
     */
    public ContactMessageData() {
        super();
    }

    /**
     * Create a contact message data from given mime type and uri
     *
     * @param mimeType mime type of the content
     * @param uri uri of the contact
     * @throws KandyGeneralException if the data can not be created
     */
    public ContactMessageData(final String mimeType, Uri uri) throws KandyGeneralException {
        // The mime type is replaced with vcard after the parent constructor has run, whatever
        // value was passed in. The thumbnail comes from the contact photo of the original uri.
        super(mimeType, uri);
        this.mimeType = "text/x-vcard";
        this.thumbnailUri = ContactUtils.getContactPhotoUri(uri);
    }


    /**
     * Resolve the mime type from the file extension; if not resolved it falls back to vcard.
     */
    @Override
    protected final void resolveMimeType() {
        this.fileExtension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());

        //1. try the extension from the url
        //2. if there is none, take the text after the last dot
        if (TextUtils.isEmpty(fileExtension)) {
           this.fileExtension = ContentTypeResolver.getFileExtension(contentUri.toString());
        }

        if(!TextUtils.isEmpty(fileExtension)) {

            String extension = fileExtension;
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if(mimeType ==null) {
            mimeType = "text/x-vcard";
        }
    }

    @Override
    protected final void loadFromCursor(Cursor cursor) {

        // A null or empty cursor leaves fileName untouched.
        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }

        cursor.moveToFirst();
        do {
            // Each row overwrites the name, so the last row wins. displayName keeps the bare name,
            // while fileName gets the extension appended, for example "Contact" with "vcf" gives
            // "Contact.vcf".
            fileName = CursorUtils.readString(cursor, "display_name");
            //in case when no display name exists
            if (fileName == null) {
                fileName = contentUuid.toString();
            }
            //cache the contact name
            this.displayName = fileName;
            fileName = fileName + "." + fileExtension;
        } while (cursor.moveToNext());
    }

    @Override
    public final void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);

        // After fromJson, fileName is the lower-cased uuid with no extension. A missing display
        // name key keeps the earlier displayName.
        fileName = contentUuid.toString().toLowerCase();
        try {
            this.displayName = jsonObject.getString("contact_display_name");
        } catch (JSONException ce) {
            KandyLog.logWarn("KandyContactMessageData", "initFromJson: " + ce.getLocalizedMessage());
        }
    }

    @Override
    public final String getFileName() {
        // Returns displayName, not fileName. When the name is null the content name is returned
        // instead, without being stored.
        if (displayName == null) {
            return super.getContentName();
        }
        return displayName;
    }


    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject json = super.toJson();
        if (displayName != null) {
            try {
                json.put("contact_display_name", displayName);
            } catch (JSONException cue) {
                KandyLog.logWarn("KandyContactMessageData", "toJson:  " + cue.getLocalizedMessage(), cue);
            }
        }
        return json;
    }

    /**
     * Keeps the contact uri; if the content scheme is not a file,
     * the contact is saved as a vcard file.
     * @return the uri of the resolved content
     */
    @Override
    protected final Uri resolveUri () {

        // The original uri is kept before resolution, because getContentUri() returns it. Any
        // non-file scheme is saved as a vcard named by the uuid. A null scheme or "file" is
        // treated as a local file.
        this.contactUri = contentUri;
        String contentScheme = contentUri.getScheme();

        if (contentScheme != null && !"file".equalsIgnoreCase(contentScheme)) {
            return ContactUtils.saveContactVcard(contentUri, contentUuid.toString());
        }

        //treat the content uri as a local file
        return super.resolveUri();
    }

    @Override
    public final ContentType getContentType() {
        return ContentType.CONTACT;
    }

    /**
     * Contact data defines no projection or message type for cursor queries, so both are null.
     */
    @Override
    protected final String[] getProjection() {
        return null;
    }

    @Override
    protected final String getMessageType() {
        return null;
    }

    @Override
    protected final Uri getContentUri() {
        return contactUri;
    }

    @Override
    public final boolean isFileBacked() {
        return true;
    }

}
