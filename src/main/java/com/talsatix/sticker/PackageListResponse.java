/*
 * Parses the sticker service's JSON reply into an array of StickerPackage objects. It reads
 * result.collections and converts each element in order with StickerPackage.fromJson. A missing
 * key makes the parse fail with JSONException.
 */
package com.talsatix.sticker;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents response format that is returned by sticker package service
 * It contains stickers package list.
 *
 */
public final class PackageListResponse {

    private StickerPackage[] packages;

    public final StickerPackage[] getPackages() {
        return packages;
    }

    @NonNull
    public static PackageListResponse fromJson(@NonNull JSONObject json) throws JSONException {
        PackageListResponse response = new PackageListResponse();
        final JSONArray root = json.getJSONObject("result").getJSONArray("collections");

        // An empty collections array yields an empty, non-null array.
        response.packages = new StickerPackage[root.length()];
        for (int i = 0; i < root.length(); i++) {
            response.packages[i] = StickerPackage.fromJson((JSONObject) root.get(i));
        }

        return response;
    }
}
