/*
 * Carries a sticker as a package id, a sticker id and its own content Uri, and reports the STICKER
 * group whatever its mime type field holds. It persists just these three values plus the mime
 * type, and fromJson3 restores them with "" for any missing key. An update reaches
 * downloadThumbnail through the inherited handleUpdate, which fetches the sticker via
 * StickerManager unless it is already held.
 */
package com.talsatix.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.talsatix.sticker.ChatStickersHelper;
import com.talsatix.sticker.Sticker;
import com.talsatix.sticker.StickerManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class StickerMessageItem extends ChatMessageItem {
	private static final String TAG = ChatStickersHelper.class.getSimpleName();

	private String stickerId;
	private String packageId;
	/**
	 * Separate from the inherited contentUri, which this constructor leaves null. getContentUri
	 * returns this field.
	 */
	private String contentUri2;

	public final String getStickerId() {
		return stickerId;
	}

	public final String getPackageId() {
		return packageId;
	}

	public final String getContentUri() {
		return contentUri2;
	}
	
	@Override
	@NonNull
	public final MediaType getMimeTypeGroup() {
		return MediaType.STICKER;
	}
	
	public StickerMessageItem(String packageId, String stickerId, String contentUri) {
		super("application/sticker");
		this.contentUri2 = contentUri;
		this.packageId = packageId;
		this.stickerId = stickerId;
	}

	/**
	 * Writes only four keys, so inherited fields such as data or thumbnail Uris are not stored for
	 * stickers.
	 */
	@Override
	@Nullable
	public final JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("contentUri", contentUri2);
			json.put("stickerId", stickerId);
			json.put("packageId", packageId);
			json.put("mimeType", mimeType);
			return json;
		} catch (JSONException e) {
            LogManager.logger.warn(TAG + ":toJson JSONException" + e);
		}
		return null;
	}

    public static StickerMessageItem fromJson3(String json) {

        JSONObject jRoot = null;
        try {
            jRoot = new JSONObject(json);

            // Each key falls back to "". With an empty mimeType, setMimeType leaves the
            // mimeTypeGroup field UNKNOWN, yet getMimeTypeGroup still answers STICKER.
            final String mimeType = jRoot.has("mimeType") ? jRoot.getString("mimeType") : "";
            final String contentUri = jRoot.has("contentUri") ? jRoot.getString("contentUri") : "";
            final String stickerId = jRoot.has("stickerId") ? jRoot.getString("stickerId") : "";
            final String packageId = jRoot.has("packageId") ? jRoot.getString("packageId") : "";

            final StickerMessageItem item = new StickerMessageItem(packageId, stickerId, contentUri);
            item.setMimeType(mimeType);

            return item;

        } catch (JSONException e) {
            LogManager.logger.warn(TAG + ":fromJson old message not parsing json");
        }

        return null;
    }

	@Override
	public final void downloadThumbnail(UserId usedId) {

        Sticker sc = Sticker.fromChatMessage(this);

        // When no Sticker can be built from this item, the method logs and downloads nothing.
        if(sc == null) {
            LogManager.logger.warn(TAG + ":downloadThumbail sticker is NULL");
            return;
        }

        StickerManager sm = KandyApplication.getInstance().getStickers();

        // The hasSticker check skips the download for a sticker StickerManager already holds.
        if(!sm.hasSticker(sc)) {
            sm.downloadSticker(sc);
        }
    }
}
