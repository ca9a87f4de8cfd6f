/*
 * Chat message carrying a contact card. It stores the card's contact id, name and first phone
 * number, writes them into the base JSON and reads them back in fromJson4. setData parses phone
 * numbers from the card file on disk. A thumbnail is produced in one of two ways:
 * downloadThumbnail extracts the card's own image into a per-user media path, and handleUpdate
 * runs a cloud storage transfer into the same path. Both then store the updated JSON in
 * EventsTable and send a notification through cacheThumbnail.
 */
package com.talsatix.chat;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ChatManager;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VcfMessage message item
 */
public final class VcfMessageItem extends ChatMessageItem {

    /**
     * Written to JSON under the key jsonContectContactId, and read back from that same key.
     */
    private String contactId;
    private String contactName;
    /**
     * First number parsed from the card file by setData. It is an empty string when the card has
     * no numbers, and null before any parse.
     */
    private String firstPhoneNumber;


    /**
     * Set once the transfer in handleUpdate succeeds or reports 404; after that, later calls
     * return early.
     */
    private boolean thumbnailDownloaded = false;
    /**
     * Set after the first extraction attempt in downloadThumbnail, whether or not it succeeded, so
     * a failed extraction is not retried on this object.
     */
    private boolean thumbnailExtracted = false;
    //------------------------------------------------------------------------------------------
    // CTOR/Parsers
    //------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param cid ContactID
     * @param cname Contact Name
     */
    public VcfMessageItem(String cid, String cname, String warning) {
        // fromJson4 passes the MIME string text/vcard as this argument.
        super(warning);//params for mediaMessage

        this.contactId = cid;
        this.contactName = cname;
        isRecording = false;
    }

    /**
     * Constructs ChatMessageItem from JSON
     *
     * @return new VcfMessageItem
     */
    public static ChatMessageItem fromJson4(String jsonText) {
        // Every key is optional: missing strings stay null and mediaLength stays -1. Any
        // JSONException is logged and the method returns null.
        try {
            JSONObject jo = new JSONObject(jsonText);
            String jsonContentUri = null;
            String jsonThumbNailUri = null;
            String jsonServerThumbnailUri = null;
            String jsonData = null;
            long jsonMediaLength = -1;
            String jsoncid = null;
            String jsoncname = null;
            if (jo.has("contentUri")) {
                jsonContentUri = jo.getString("contentUri");
            }
            if (jo.has("thumbNailUri")) {
                jsonThumbNailUri = jo.getString("thumbNailUri");
            }
            if (jo.has("serverThumbnailUri")) {
                jsonServerThumbnailUri = jo.getString("serverThumbnailUri");
            }
            if (jo.has("data")) {
                jsonData = jo.getString("data");
            }
            if (jo.has("mediaLength")) {
                jsonMediaLength = jo.getLong("mediaLength");
            }
            if (jo.has("jsonContectContactId")) {
                jsoncid = jo.getString("jsonContectContactId");
            }
            if (jo.has("contactName")) {
                jsoncname = jo.getString("contactName");
            }

            VcfMessageItem newCi = new VcfMessageItem(jsoncid, jsoncname, "text/vcard");

            if (jo.has("thumbnailToSend")) {
                newCi.thumbnailToSend = jo.getString("thumbnailToSend");
            }
            if (jo.has("localFile")) {
                newCi.localFile = Uri.parse(jo.getString("localFile"));
            }
            if (jo.has("firstPhoneNumber")) {
                newCi.firstPhoneNumber = jo.getString("firstPhoneNumber");
            }

            newCi.serverThumbnailUri = jsonServerThumbnailUri;
            newCi.thumbNailUri = jsonThumbNailUri;
            newCi.contentUri = jsonContentUri;
            // This runs after firstPhoneNumber is restored from JSON. If the data file still
            // exists, the number parsed from it replaces the stored one.
            newCi.setData(jsonData);
            newCi.mediaLength = jsonMediaLength;
            return newCi;
        } catch (JSONException e) {
            LogManager.logger.error("ChatVCFMessageItem:fromJson " + e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Converts object to JSON
     *
     * @return JSON object
     */
    @Nullable
    @Override
    public JSONObject toJson() {
        try {
            // Extends the base JSON. A null contact name or id and an empty phone number are left
            // out, so fromJson4 leaves those fields null. If a put fails, the method returns null.
            JSONObject jObject = super.toJson();
            if (contactName != null)
                jObject.put("contactName", contactName);

            if (contactId != null)
                jObject.put("jsonContectContactId", contactId);


            if (!StringUtils.isEmpty(firstPhoneNumber)) {
                jObject.put("firstPhoneNumber", firstPhoneNumber);
            }

            return jObject;

        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.logger.debug("ChatVCFMessageItem:toJson" +  e.getStackTrace().toString());
        }
        return null;
    }

    //-----------------------------------------------------------------------------------------
    //Field gettters/setters
    //-----------------------------------------------------------------------------------------

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String cid) {
        this.contactId = cid;
    }

    public String getContactName() {
        return contactName;
    }

    public String getFirstPhoneNumber() {
        return firstPhoneNumber;
    }

    /**
     * The base class stores the path first. Parsing follows only for a non-empty path to an
     * existing file, and a parse failure is logged while the previous number is kept.
     */
    @Override
    public void setData(@NonNull String dataPath) {

        super.setData(dataPath);


        if (StringUtils.isEmpty(dataPath))
            return;

        File file = new File(dataPath);
        if (!file.exists())
            return;

        try {
            KandyApplication.getInstance().getAppContext();

            final List<String> numbers = VCardParser.extractPhoneNumbers(dataPath);
            // For example, the numbers [A, B] give A, and an empty list gives an empty string.
            firstPhoneNumber = (numbers.size() > 0) ? numbers.get(0) : "";
        } catch (Exception e) {
            LogManager.logger.error("ChatVCFMessageItem:setData " + e.getLocalizedMessage());
        }

    }

    /**
     * Extracts the image embedded in the card file into thumbnailPath. It does nothing when an
     * attempt was already made, when the card file is missing, or when the target path is empty or
     * already exists. On success, thumbNailUri points at the extracted file and the item is cached
     * again.
     */
    @Override
    public void downloadThumbnail(@NonNull final UserId userId) {

        if (thumbnailExtracted) {
            LogManager.logger
                    .info("ChatVCFMessageItem:downloadThumbail (from VCF) vcf image extract skipped");
            return;
        }


        String dataPath = getData();
        final String path = thumbnailPath(userId);

        if ((StringUtils.isEmpty(dataPath) || !FileHelper.fileExists(dataPath))) {
            LogManager.logger
                    .info("ChatVCFMessageItem:downloadThumbail (from VCF) vcf file was not found");
            return;
        }

        if ((StringUtils.isEmpty(path) || FileHelper.fileExists(path))) {
            LogManager.logger
                    .info("ChatVCFMessageItem:downloadThumbail (from VCF) thumbnail extract skipped");
            return;
        }
        KandyApplication.getInstance().getAppContext();

        boolean res = VCardParser.extractVCardImage(dataPath, path);
        LogManager.logger
                .info("ChatVCFMessageItem:downloadThumbail (from VCF) thumbnail extract from vcf " + res);

        // Marked before the result is checked, so only one attempt is ever made.
        thumbnailExtracted = true;

        if (res) {
            thumbNailUri = path;
            cacheThumbnail(userId);
        }



    }


    /**
     * Fetches the thumbnail through cloud storage into thumbnailPath. It skips the fetch when the
     * thumbnail was already fetched, when the path is empty, or when the message is already in
     * EventsTable and the file exists. A null uuid counts as not stored.
     */
    @Override
    public void handleUpdate(@NonNull final UserId userId, @NonNull com.ixroto.kandy.api.services.c.k messageRecord) {
        if (thumbnailDownloaded) {
            LogManager.logger
                    .info("ChatVCFMessageItem:downloadThumbail thumbnail download skipped - got before");
            return;
        }
        final String path = thumbnailPath(userId);
        if (StringUtils.isEmpty(path)) {
            LogManager.logger
                    .info("ChatVCFMessageItem:downloadThumbail thumbnail download skipped - empty path");
            return;
        }
        boolean isFileExist = new File(path).exists();

        boolean isMessageExist = uuid == null ? false : ((EventsTable) KandyApplication.getInstance()
                .getDataBase().getTable(EventsTable.TABLE_NAME)).isMessageAlreadyInDB(uuid.toString());

        if (isMessageExist && isFileExist) {
            LogManager.logger.info("ChatVCFMessageItem:downloadThumbail skipped");
            return;
        }

        LogManager.logger.info("ChatVCFMessageItem: downloadThumbail to " + path);

        com.ixroto.kandy.api.services.c.x size = com.ixroto.kandy.api.KandySdk.getServices().getChat().a().d();

        com.ixroto.kandy.api.services.d.TransferCallback transferCallback = new com.ixroto.kandy.api.services.d.TransferCallback() {

            // For error code 404, the item records that no thumbnail exists: thumbNailUri becomes
            // null and the flag stops further attempts. Other errors leave the flag clear, so a
            // later call tries again.
            @Override
            public void a(int errorCode, String errorDescription) {
                LogManager.logger
                        .error("ChatVCFMessageItem:onRequestFailed downloadThumbail failed: (" + errorCode + ") " + errorDescription);
                if (errorCode == 404) {
                    thumbNailUri = null;
                    thumbnailDownloaded = true;
                    cacheThumbnail(userId);
                }
            }

            // On success the thumbnail is taken to be the file at path, not the Uri passed in.
            @Override
            public void a(Uri uri) {
                LogManager.logger
                        .info("ChatVCFMessageItem:onRequestSucceded downloadThumbail ok: " + uri);
                thumbNailUri = path;
                thumbnailDownloaded = true;
                cacheThumbnail(userId);
            }

            @Override
            public void a(com.ixroto.kandy.api.services.c.TransferProgress statusInfo) {

            }
        };
        // The media message's target URI is set to the thumbnail path before the transfer starts,
        // with size and the callback passed along.
        com.ixroto.kandy.chat.message.content.MediaMessage mediaMessage = (com.ixroto.kandy.chat.message.content.MediaMessage) messageRecord.k();
        mediaMessage.setUri(Uri.parse(path));
        com.ixroto.kandy.api.KandySdk.getServices().getCloudStorage()
                .a((com.ixroto.kandy.api.services.c.FileContent) messageRecord.k(), size, transferCallback);
    }

    /**
     * Writes the item's current JSON into its cached EventsTable row, looked up by uuid, then
     * sends a notification with the user's name; uuid must be non-null.
     */
    private void cacheThumbnail(@NonNull UserId userId) {
        KandyApplication app = KandyApplication.getInstance();
        EventsTable eventsTable = (EventsTable) app.getDataBase().getTable(EventsTable.TABLE_NAME);
        eventsTable.updateCachedMessage(uuid.toString(), toJsonString());
        eventsTable.notifyMessageUpdated(userId.getName(), this);
    }

    /**
     * Returns the encoded path of the media file ChatManager assigns to this uuid and the
     * sanitized user name, so both thumbnail routes write to the same place.
     */
    private String thumbnailPath(@NonNull UserId userId) {
        return Uri.fromFile(
                ChatManager.getMediaFile(uuid.toString(),
                        ChatManager.sanitizeName(userId.getName())))
                .getEncodedPath();
    }


}
