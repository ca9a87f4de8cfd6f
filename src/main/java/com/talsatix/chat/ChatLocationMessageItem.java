/*
 * Location chat message holding coordinates, accuracy and map zoom, created from raw coordinates,
 * from its stored JSON form or from an incoming service message. toJson and fromJson2 are the save
 * and load pair for the same keys. downloadThumbnail fills in a map thumbnail image once: it
 * reuses a path already known or a file already on disk, otherwise it fetches the image, saves it,
 * caches it and rewrites the stored event row so the saved copy holds the thumbnail path.
 */
package com.talsatix.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ChatManager;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MapViewHelper;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatLocationMessageItem extends ChatMessageItem {
    @Override
    @NonNull
    public MediaType getMimeTypeGroup() {
        return MediaType.LOCATION;
    }

    private int accuracy;
    /**
     * A zoom of 0 means unset, and downloadThumbnail then substitutes the configured default.
     */
    private int zoomLevel;

    public UserId sender;

    private Double longitude;
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }


    public ChatLocationMessageItem(double longitude, double latitude) {
        super("location/utm");
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Nullable
    @Override
    public JSONObject toJson() {
        try {
            JSONObject imageAsJson = new JSONObject();
            // JSONObject drops a key whose value is null, so an item without a thumbnail is saved
            // without thumbNailUri and reloads with null.
            imageAsJson.put("thumbNailUri", thumbNailUri);
            imageAsJson.put("mimeType", mimeType);
            imageAsJson.put("latitude", latitude);
            imageAsJson.put("longitude", longitude);
            imageAsJson.put("accuracy", accuracy);
            imageAsJson.put("zoom", zoomLevel);
            return imageAsJson;
        }
        catch (JSONException e) {
            LogManager.logger.error("ChatMessageItem:toJson JSONException" + e);
        }
        return null;
    }

    public static ChatLocationMessageItem fromJson2(String json) {
        try {

            JSONObject imageAsJson = new JSONObject(json);

            // Missing keys fall back to null or 0, while malformed JSON or a key holding a value
            // of the wrong type yields null instead of an item.
            String thumbNailUri = imageAsJson.has("thumbNailUri") ? imageAsJson.getString("thumbNailUri") : null;
            double latitude = imageAsJson.has("latitude") ? imageAsJson.getDouble("latitude") : 0;
            double longitude = imageAsJson.has("longitude") ? imageAsJson.getDouble("longitude") : 0;
            int accuracy = imageAsJson.has("accuracy") ? imageAsJson.getInt("accuracy") : 0;
            int zoom= imageAsJson.has("zoom") ? imageAsJson.getInt("zoom") : 0;

            ChatLocationMessageItem item = new ChatLocationMessageItem(longitude, latitude);
            item.accuracy = accuracy;
            item.zoomLevel = zoom;
            item.thumbNailUri = thumbNailUri;
            return item;
        }
        catch (JSONException e) {
            LogManager.logger.info("ChatLoactionMessageItem:fromJson old message not parsing json");
            return null;
        }
    }

    @NonNull
    public static ChatMessageItem fromMessage2(@NonNull com.ixroto.kandy.api.services.c.k message) {

        com.ixroto.kandy.api.services.c.LocationContent locationMessage = (com.ixroto.kandy.api.services.c.LocationContent) message.k();
        ChatLocationMessageItem item = new ChatLocationMessageItem(locationMessage.b().getLongitude(), locationMessage.b().getLatitude());
        // The cast drops the fraction, e.g. an accuracy of 12.9 is stored as 12.
        item.accuracy = (int) locationMessage.b().getAccuracy();
        item.uuid = message.b();

        return item;
    }

    @Override
    public void downloadThumbnail(@NonNull UserId contactPhoneNumber) {

        // A thumbnail path already set ends the call without any check of the disk or network.
        if (thumbNailUri != null) {
            return;
        }

        if (FileHelper.isThumbnailExist(contactPhoneNumber.getName(), uuid.toString())) {
            this.thumbNailUri = FileHelper.getThumbnailPath(contactPhoneNumber.getName(), uuid.toString());
            LogManager.logger.verbose("ChatLocationMessageItemdownloadThumbail: thumbnail already exist, no need to download");
            return;
        }


        if (zoomLevel == 0) {
            zoomLevel = FeatureConfig.getInt("map_thumbnail_default_zoom_level");
        }

        String url = MapViewHelper.buildThumbnailUrl(zoomLevel, this.latitude, this.longitude);
        LogManager.logger.info("ChatLocationMessageItem:downloadThumbail url=" + url);
        try {
            Bitmap bitmap;
            // The stream is closed before the bitmap is saved, whether decoding succeeds or
            // throws.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }

            // save the downloaded bitmap
            String chatImagesDirPath = ChatManager.getThumbnailFolder(contactPhoneNumber.getName());
            thumbNailUri =  KandyApplication.getInstance().getChatManager().saveThumbnail(uuid.toString(), bitmap, chatImagesDirPath);
            // Save bitmap in the cache
            KandyApplication.getInstance().getChatManager().getThumbnailCache().put(thumbNailUri, bitmap);

            // The cached message row for this uuid is rewritten with the current JSON so later
            // loads see the thumbnail path, and then the table is notified for this contact.
            EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
            eventsTable.updateCachedMessage(uuid.toString(), toJsonString());
            String name = contactPhoneNumber.getName();
            uuid.toString();
            eventsTable.notifyMessageDeleted(name);
        }
        catch (Exception e) {
            LogManager.logger.error("ChatLocationMessageItemError " + e.getMessage());
            e.printStackTrace();
        }

    }

}
