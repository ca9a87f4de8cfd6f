/*
 * Keeps the timeline wallpaper choice in one lazily created instance: the list of selectable
 * wallpapers, the id of the chosen one, and a cached drawable of its image.
 * createWallpapersFromJson builds the list from the given JSON or from the feature configuration.
 * It puts a default entry first and marks the entry whose imageUrl matches the stored id.
 * saveWallpaperImage writes the chosen bitmap to a private file, persists its id in the start
 * preferences and refreshes the cache, while getDrawable decodes that file on first use.
 * saveWallpaperImage keeps the three in step: a null id goes with no file and no cached drawable.
 */
package com.talsatix.chat.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimelineWallpaperManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static @Nullable TimelineWallpaperManager instance;

    /**
     * Image URL of the chosen wallpaper, read lazily from the "wallpaper_id" preference; null
     * means the default wallpaper.
     */
    private @Nullable String wallpaperId;

    /**
     * Filled by getDrawable from the saved file or by saveWallpaperImage from the bitmap in
     * memory, and cleared when the default is chosen.
     */
    private @Nullable Drawable cachedDrawable;

    /**
     * Empty until createWallpapersFromJson succeeds; after that index 0 is the default entry.
     */
    private @NonNull ArrayList<WallpaperItem> wallpapers = new ArrayList<>();

    /**
     * The synchronized lock keeps two concurrent first calls from building two instances.
     */
    public static @Nullable synchronized TimelineWallpaperManager getInstance() {
        if (instance == null) {
            LogManager.logger.debug("TimelineWallpaperManager:getInstance: created");
            instance = new TimelineWallpaperManager();
        }
        return instance;
    }

    private TimelineWallpaperManager() {

    }

    /** @param json the wallpaper list; if null it is loaded from the feature configuration */
    public final void createWallpapersFromJson(@Nullable JSONObject json) {
        // The list is replaced only after the array is read, so if json is null and the
        // configuration has no value, the previous list stays.
        LogManager.logger.debug("TimelineWallpaperManager:createWallpaperFromJson: json: " );
        if (json == null) {
            json = loadWallpaperJson();
        }
        if (json == null) {
            LogManager.logger.debug("TimelineWallpaperManager:createWallpaperFromJson faild to load wallpapers");
            return;
        }

        try {
            // A missing array or field throws JSONException, caught below; if an item fails
            // partway, the list keeps the default entry and the items added before it.
            final JSONArray items = json.getJSONArray("timeline_wallpapersItems");
            // One extra slot for the default entry; for example 5 configured items give capacity
            // 6.
            wallpapers = new ArrayList<>(items.length() + 1);
            String wallpaperId = getSelectedWallpaperId();

            /** the default wallpaper is always the first item */
            WallpaperItem defoultItem = new WallpaperItem();
            // The default entry has only a title; its imageUrl stays null, which
            // getWallpaperPosition relies on by skipping index 0.
            defoultItem.title = KandyApplication.getInstance().getAppContext().getString(R.string.wallpaper_default);
            // The default is selected only when no id is stored.
            if ( wallpaperId == null) {
                defoultItem.selected = true;
            }    
            wallpapers.add(defoultItem);
            
            for (int i = 0; i < items.length(); i++) {
                final JSONObject wallpaperJson = items.getJSONObject(i);
                final WallpaperItem wallpaper = new WallpaperItem();
                wallpaper.thumbnailUrl = wallpaperJson.getString("thumbnailURL");
                wallpaper.imageUrl = wallpaperJson.getString("imageURL");
                wallpaper.title = wallpaperJson.getString("description");
                // Matching ignores case, and if two items share the stored URL both are marked
                // selected.
                if (wallpaperId != null && wallpaperId.equalsIgnoreCase(wallpaper.imageUrl)) {
                    wallpaper.selected = true;
                }
                wallpapers.add(wallpaper);
            }
        } catch (JSONException e) {
            LogManager.logger.error("TimelineWallpaperManager:createWallpaperFromJson:  " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the configuration has no value or the text isn't valid JSON; the parsed
     * object must itself contain the "timeline_wallpapersItems" array that
     * createWallpapersFromJson reads.
     */
    private static @Nullable JSONObject loadWallpaperJson() {
        LogManager.logger.debug("TimelineWallpaperManager:loadWallpaperJSON: ");
        final String json = FeatureConfig.getString("timeline_wallpapersItems");
        try {
            if (json != null) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            LogManager.logger.error("TimelineWallpaperManager:loadWallpaperJSON:  " + e.getStackTrace().toString());
        }
        return null;
    }

    /**
     * Decodes only while nothing is cached; if the file is missing or unreadable, decodeFile
     * returns null, nothing is cached, and the next call tries again.
     */
    public final @Nullable Drawable getDrawable() {
        if (cachedDrawable == null) {
            final Bitmap bm = BitmapFactory.decodeFile(getWallpaperFile().getAbsolutePath());
            cachedDrawable = bm == null ? null : new BitmapDrawable(KandyApplication.getInstance().getAppContext().getResources(), bm);
        }
        return cachedDrawable;
    }

    /**
     * Reads the preference only while the field is null, so with the default chosen the preference
     * is read again on every call.
     */
    private @Nullable String getSelectedWallpaperId() {
        if (wallpaperId == null) {
            wallpaperId = KandyApplication.getInstance().getStartPreferences().getString("wallpaper_id", null);
        }
        return wallpaperId;
    }

    /**
     * commit writes synchronously, and putting null removes the key, which getSelectedWallpaperId
     * then reads back as null.
     */
    private static void persistWallpaperId(@Nullable String id) {
        KandyApplication.getInstance().getStartPreferences().edit().putString("wallpaper_id", id).commit();
    }

    /**
     * Returns the live list, so changes made by a caller change the manager's state.
     */
    public final @NonNull ArrayList<WallpaperItem> getWallpapers() {
        return wallpapers;
    }

    /**
     * Returns 0 for no stored id, for an id with no match, and before the list is built.
     */
    public final int getWallpaperPosition() {
        final String wallpaperId = getSelectedWallpaperId();
        if (wallpaperId == null) {
            return 0; // 0 the Default wall paper
        }
        
        for (int i = 1; i < wallpapers.size(); i++) {
            if (wallpapers.get(i).imageUrl.equalsIgnoreCase(wallpaperId)) {
                return i;
            }
        }
        
        LogManager.logger.error("TimelineWallpaperManager:getWallpaperPosition failed to get position use first");
        return 0;
    }

    /**
     * Only unmarks items; the stored id and cached drawable are left as they are.
     */
    public final void clearSelection() {
        for (WallpaperItem item:wallpapers) {
            item.selected = false;
        }
    }

    /**
     * Names the same file in the app's internal files directory that openFileOutput writes in
     * saveWallpaperImage.
     */
    private static @NonNull File getWallpaperFile() {
        final File dir = KandyApplication.getInstance().getAppContext().getFilesDir();
        return new File(dir, "wallpaper.jpg");
    }

    /**
     * Saves the bitmap as the wallpaper image and remembers its id.
     * - the previous wallpaper file is deleted first.
     * - if the bitmap or the id is null the wallpaper is set to default
     */
    public final void saveWallpaperImage(@Nullable Bitmap drawable, String title, @Nullable String imageID) {
        // title is only logged; the item is identified by imageID alone.
        LogManager.logger.debug("TimelineWallpaperManager:saveWallpaperImage: bitmap: " + " title: " + title + " imageID: " + imageID);
                
        // delete the previous wallpaper file
        final File file = getWallpaperFile();
        // Deleting first means a skipped or failed write never leaves the old image for
        // getDrawable to decode.
        if (file.exists()) {
            file.delete();
        }

        // saving the selected wallpaper image
        if (drawable != null && imageID != null) {
            boolean saved = false;
            try {
                // MODE_PRIVATE overwrites any existing file; quality 100 is the highest JPEG
                // quality.
                final FileOutputStream out  = KandyApplication.getInstance().getAppContext().openFileOutput("wallpaper.jpg", Context.MODE_PRIVATE);
                final boolean compressed = drawable.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                // saved is true only when compress reported success and flush and close raised
                // nothing.
                saved = compressed;
            } catch (FileNotFoundException e) {
                LogManager.logger.error("TimelineWallpaperManager:saveWallpaperImage:  " + e.getStackTrace().toString());
            } catch (IOException e) {
                LogManager.logger.error("TimelineWallpaperManager:saveWallpaperImage:  " + e.getStackTrace().toString());
            }
            
            // When writing failed the wallpaper falls back to default. Otherwise the cached
            // drawable comes from the bitmap in memory, not from the file.
            if (!saved) {
                // Removes a partly written file and turns this call into a switch to the default
                // wallpaper.
                file.delete();
                imageID = null;
            }
            // Persisted after the outcome is known, so a failed write stores null rather than the
            // requested id.
            persistWallpaperId(imageID);
            cachedDrawable = imageID == null ? null : new BitmapDrawable(KandyApplication.getInstance().getAppContext().getResources(), drawable);
            // Setting the field directly lets getSelectedWallpaperId skip the preference read.
            wallpaperId = imageID;
        } else {
            LogManager.logger.debug("TimelineWallpaperManager:saveWallpaperImage set wallpaper to default");
            // Reached when the bitmap or the id is null; the old file was already deleted above.
            persistWallpaperId(null);
            cachedDrawable = null;
            wallpaperId = null;
        }
    }

    /**
     * class describing a wall page selection item
     */
    public final class WallpaperItem {

        /**
         * From "thumbnailURL"; null for the default entry.
         */
        String thumbnailUrl;

        /**
         * From "imageURL"; also serves as the wallpaper's id, compared with the stored id ignoring
         * case.
         */
        String imageUrl;

        String title;

        /**
         * Set by createWallpapersFromJson and cleared by clearSelection.
         */
        boolean selected;

        boolean pinned;
    }
}
