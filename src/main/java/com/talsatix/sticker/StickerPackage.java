/*
 * Represents a sticker package as a database record, holding its id, version, name, description,
 * cost, currency, auto-download flag, image UUID, icon path, visibility and stickers. fromJson
 * builds one from a server collection object and its items, and fromCursor builds one from a
 * package-table row and then reads its stickers from the item table. toContentValues writes the
 * package row without the sticker list, which lives in the item table. Identity rests on the
 * package id alone.
 */
package com.talsatix.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.StickerItemTable;
import com.talsatix.db.StickerPackageTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StickerPackage extends BaseRecord {

    private String packageId;
    private String version;
    private String name;
    private String description;
    private Double cost;
    private Boolean autoDownload;
    private String currency;
    private String imageUuid;
    /**
     * Null until set; toString counts null as zero stickers.
     */
    @Nullable
    private List<Sticker> stickers;
    private String iconPath;
    /**
     * Starts true, and every assignment in this class stores a non-null value, so isVisible never
     * unboxes null.
     */
    private Boolean visible = true;

    @Override
    @Nullable
    public final DbTable getTable() {
        return (StickerPackageTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Package_Table");
    }

    public final String getPackageId() {
        return this.packageId;
    }

    public final void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public final String getImageUuid() {
        return this.imageUuid;
    }

    public final void setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final Double getCost() {
        return this.cost;
    }

    public final void setCost(double cost) {
        this.cost = cost;
    }

    public final String getCurrency() {
        return this.currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    @Nullable
    public final List<Sticker> getStickers() {
        return this.stickers;
    }

    public final void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public final boolean isAutoDownload() {
        // Null and false both give false; only an explicit true gives true.
        return Boolean.TRUE.equals(this.autoDownload);
    }

    public final void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = Boolean.valueOf(visible);
    }

    @NonNull
    public final File getIconFile() {
        // Never returns null; a package without an icon path gets a File with an empty path.
        if(this.iconPath != null){
            return new File(this.iconPath);
        }else{
            return new File("");
        }

    }

    public final void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public final String getIconPath() {
        return this.iconPath;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StickerPackage)) {
            return false;
        } else {
            StickerPackage pack = (StickerPackage)other;
            // Only packageId is compared, so two packages with the same id but different versions
            // are equal, and two null ids are equal too.
            return TextUtils.equals(this.packageId, pack.packageId);
        }
    }

    @Override
    public final int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
        return this.packageId == null ? 0 : this.packageId.hashCode();
    }

    @Override
    @NonNull
    public final ContentValues toContentValues() {
        ContentValues value = new ContentValues();

        // Only non-null fields are written, and stickers never are. Example: a new package after
        // setName("A") gives just Name=A and IsVisible=1, since visible starts true.
        if(this.packageId != null) value.put("PackageId", this.packageId);
        if(this.version != null) value.put("Version", this.version);
        if(this.name != null) value.put("Name", this.name);
        if(this.description != null) value.put("Description", this.description);
        if(this.cost != null) value.put("Cost", this.cost.doubleValue());
        if(this.currency != null) value.put("Currency", this.currency);
        if(this.autoDownload != null) value.put("IsAutoDownload", this.autoDownload ? 1 : 0);
        if(this.imageUuid != null) value.put("PackageImageUUID", this.imageUuid);
        if(this.visible != null) value.put("IsVisible", this.visible ? 1 : 0);
        if(this.iconPath != null) value.put("PackageImagePath", this.iconPath);

        return value;
    }

    @Override
    @NonNull
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        if (this.stickers != null) {
            count = this.stickers.size();
        }

        return sb.append("<ID=").append(this.packageId)
                .append(", Name=").append(this.name)
                .append(", Description=").append(this.description)
                .append(", StickersCount=").append(count)
                .append(", Version=").append(this.version)
                .append(", Cost=").append(this.cost)
                .append(", Currency=").append(this.currency)
                .append(", ImageUUID=").append(this.imageUuid)
                .append(", Autodownload=").append(this.autoDownload)
                .append(", IconPath=").append(this.iconPath).append(">").toString();
    }

    @NonNull
    public static StickerPackage fromJson(@NonNull JSONObject jsonObject) throws JSONException{
        StickerPackage pack = new StickerPackage();
        // Set before the items loop, because Sticker.fromJson copies this id from pack into each
        // sticker.
        pack.packageId = jsonObject.getString("collection_id");
        JSONObject metadata = jsonObject.getJSONObject("metadata");
        pack.name = metadata.getString("name");
        pack.description = metadata.getString("description");
        pack.version = metadata.getString("package_version");
        // Any missing metadata key throws JSONException and no package is returned; iconPath stays
        // null and visible stays true.
        pack.cost = Double.valueOf(metadata.getDouble("cost"));
        pack.currency = metadata.getString("currency");
        pack.autoDownload = metadata.getBoolean("auto_download");
        pack.imageUuid = metadata.getString("package_image_uuid");

        JSONArray jsonArray = jsonObject.getJSONArray("items");
        pack.stickers = new ArrayList<>(jsonArray.length());
        // Items whose metadata type is not "sticker" come back null and are skipped; e.g. five
        // items with one non-sticker give four stickers.
        for(int i = 0; i < jsonArray.length(); ++i){
            Sticker sticker = Sticker.fromJson((JSONObject)jsonArray.get(i),pack);
            if(sticker != null) {
                pack.stickers.add(sticker);
            }
        }
        return pack;
    }

    @NonNull
    public static StickerPackage fromCursor(@NonNull Cursor cursor){
        // Each row read here triggers a further item-table query for that package's stickers.
        StickerPackage pack = new StickerPackage();
        pack.packageId = cursor.getString(cursor.getColumnIndex("PackageId"));
        pack.name = cursor.getString(cursor.getColumnIndex("Name"));
        pack.description = cursor.getString(cursor.getColumnIndex("Description"));
        pack.version = cursor.getString(cursor.getColumnIndex("Version"));
        pack.cost = cursor.getDouble(cursor.getColumnIndex("Cost"));
        pack.currency = cursor.getString(cursor.getColumnIndex("Currency"));
        // IsAutoDownload and IsVisible are true only when the column holds 1.
        pack.autoDownload = cursor.getInt(cursor.getColumnIndex("IsAutoDownload")) == 1;
        pack.imageUuid = cursor.getString(cursor.getColumnIndex("PackageImageUUID"));
        pack.visible = cursor.getInt(cursor.getColumnIndex("IsVisible")) == 1;
        pack.iconPath = cursor.getString(cursor.getColumnIndex("PackageImagePath"));
        // Get stickers
        pack.stickers = ((StickerItemTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Item_Table"))
                .readPackageStickers(pack.packageId);

        return pack;
    }
}
