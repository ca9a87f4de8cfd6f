/*
 * Represents a single sticker as a database record, and as built from server JSON or from a chat
 * message. It holds the sticker id, the image content UUID, the id of its package, a half-size
 * flag, an image file path and an optional long value stored as data_1. toContentValues and
 * fromCursor map the same six item-table columns, while fromJson and fromChatMessage fill only the
 * id, the package id and the UUID.
 */
package com.talsatix.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.chat.StickerMessageItem;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.StickerItemTable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Sticker extends BaseRecord {
    private String stickerId;
    private String imageUuid;
    /**
     * Boxed, so an unset value is left out of toContentValues; fromCursor always sets it.
     */
    private Boolean halfSize;
    private String packageId;
    /**
     * Null means unset; fromCursor keeps a NULL column as null rather than reading it as 0.
     */
    private Long dataValue;
    private String imagePath;

    @Override
    @Nullable
    public final DbTable getTable() {
        // Looks the table up by name in the application database on every call.
        return (StickerItemTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Item_Table");
    }

    public final String getStickerId() {
        return this.stickerId;
    }

    public final void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public final String getImageUuid() {
        return this.imageUuid;
    }

    public final void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public final String getPackageId() {
        return this.packageId;
    }

    @NonNull
    public final File getImageFile() {
        // Never returns null: without a path, it returns a File with an empty path.
        if(this.imagePath != null){
            return new File(this.imagePath);
        }else{
            return new File("");
        }
    }

    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    /**
     * After this call, toContentValues writes the value as data_1.
     */
    public final void setDataValue(long data1) {
        this.dataValue = data1;
    }


    @Override
    @NonNull
    public final String toString() {
        return "<ID=" + this.stickerId + ", ImageUUID=" + this.imageUuid + ", HalfSize=" + this.halfSize + ", ImagePath=" + this.imagePath + ", PackageId=" + this.packageId + ">";
    }

    /**
     * Two stickers are equal when both stickerId and imageUuid match, with null matching null; the
     * package id, path and size are not compared.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Sticker)) {
            return false;
        } else {
            Sticker sticker = (Sticker)other;
            return TextUtils.equals(this.stickerId, sticker.stickerId) && TextUtils.equals(this.imageUuid, sticker.imageUuid);
        }
    }

    @Override
    @NonNull
    public final ContentValues toContentValues() {
        ContentValues value = new ContentValues();
        // Only non-null fields are put, so a sticker from fromJson yields just StickerId,
        // ImageUUID and PackageId.
        if(this.stickerId != null) value.put("StickerId", this.stickerId);
        if(this.imageUuid != null) value.put("ImageUUID", this.imageUuid);
        if(this.halfSize != null) value.put("ImageSize", this.halfSize ? 1 : 0);
        if(this.packageId != null) value.put("PackageId",this.packageId);
        if(this.imagePath != null) value.put("ImagePath", this.imagePath);
        if(this.dataValue != null) value.put("data_1", this.dataValue);
        return value;
    }

    @Nullable
    public static Sticker fromChatMessage(@NonNull StickerMessageItem chatItem){
        String stickerId = chatItem.getStickerId();
        String packageId = chatItem.getPackageId();
        String imageUuid = chatItem.getContentUri();

        // All three values must be non-empty, or null is returned; the chat item's content URI is
        // used as the image UUID.
        if(TextUtils.isEmpty(stickerId) || TextUtils.isEmpty(packageId) || TextUtils.isEmpty(imageUuid)){
            return null;
        }
        Sticker sticker = new Sticker();
        sticker.stickerId = stickerId;
        sticker.packageId = packageId;
        sticker.imageUuid = imageUuid;
        return sticker;
    }

    @NonNull
    public static Sticker fromCursor(@NonNull Cursor cursor){
        Sticker sticker = new Sticker();
        sticker.stickerId = cursor.getString(cursor.getColumnIndex("StickerId"));
        sticker.imageUuid = cursor.getString(cursor.getColumnIndex("ImageUUID"));
        // Any ImageSize value other than 1, including a NULL read as 0, gives false.
        sticker.halfSize = cursor.getInt(cursor.getColumnIndex("ImageSize")) == 1;
        sticker.packageId = cursor.getString(cursor.getColumnIndex("PackageId"));
        sticker.imagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));
        int dataIndex = cursor.getColumnIndex("data_1");
        sticker.dataValue = cursor.isNull(dataIndex) ? null : cursor.getLong(dataIndex);
        return sticker;
    }

    /**
     * Returns null, not an exception, for items whose metadata type is not "sticker"; a missing
     * metadata, type, content_uuid or name key throws JSONException. The package id is copied, so
     * it must already be set on stickerPackage.
     */
    public static Sticker fromJson(@NonNull JSONObject jsonObject, @NonNull StickerPackage stickerPackage) throws JSONException {
        JSONObject metadata = jsonObject.getJSONObject("metadata");
        String type = metadata.getString("type");
        if(!type.equals("sticker")){
            return null;
        }
        Sticker sticker = new Sticker();

        sticker.imageUuid = jsonObject.getString("content_uuid");
        sticker.stickerId = metadata.getString("name");
        sticker.packageId = stickerPackage.getPackageId();

        return sticker;
    }
}
