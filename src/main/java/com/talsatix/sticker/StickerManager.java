package com.talsatix.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.StickerItemTable;
import com.talsatix.db.StickerPackageTable;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Facade for {@link com.talsatix.sticker} package,  handles all interactions with package.
 *
 */
public class StickerManager implements StickerDownloader.DownloadContext {
    /**
     * Implements both halves of StickerDownloader.DownloadContext: file locations through
     * pathProvider and database writes through packageWriter.
     */
    private static final String TAG = "p";

    @NonNull
    private final StickerWebServiceProvider stickerApi;

    @NonNull
    private final StickerDownloader downloader;

    @Nullable
    private StickerPackageTable packageTable;

    @Nullable
    private StickerItemTable itemTable;

    @NonNull
    private final File stickersDir;

    /**
     * Created only when "feature_enable_stickers" is on at construction, otherwise it stays null.
     * The drawable getters skip caching while it is null.
     */
    private LruCache<String, Drawable> iconCache;

    /**
     * Becomes true after the first update round ends, whether the package list request failed or
     * the update task finished. It is never reset to false.
     */
    private boolean initialized;

    private final List<StickersUpdatable> updateListeners = new LinkedList<>();

    /**
     * Implementation for {@link StickerDownloader.DownloadContext#getStorage()} method.
     */
    @Nullable
    private final StickerFileResolver pathProvider = new StickerFileResolver() {
        // Throws IllegalArgumentException when the path resolves outside stickersDir.
        @NonNull
        @Override
        public final File getFile(@NonNull String path) {
            return resolveInStickersDir(stickersDir, path);
        }

        @NonNull
        @Override
        public final File getStickerFile(@NonNull Sticker stickerData) {
            // Each part is checked in turn: first <stickersDir>/<packageId>, then <that
            // dir>/<imageUuid>. A package id like "../x" is rejected before the image name is
            // used.
            final File dir = getFile(stickerData.getPackageId());
            return resolveInStickersDir(dir, stickerData.getImageUuid());
        }

        @Nullable
        @Override
        public final File getRootDir() {
            // Each call makes a new empty file in the system temp folder, not under stickersDir.
            // Returns null when the file cannot be created.
            File tempFile = null;
            try {
                tempFile = File.createTempFile("sticker_temp", null);
            } catch (IOException e) {
                LogManager.logger.warn(TAG + ":createTempFile, failed " + e.getMessage());
                e.printStackTrace();
            }
            return tempFile;
        }

        @NonNull
        @Override
        public final File getPackageDir(@NonNull StickerPackage packageData) {
            // The icon file is <stickersDir>/<packageId>/package_icon. Only the package id is
            // checked against the stickers folder.
            return new File(getFile(packageData.getPackageId()), "package_icon");
        }
    };

    /**
     * Implementation for {@link StickerDownloader.DownloadContext#getDownloader()} method.
     */
    @Nullable
    private final StickerEventListener packageWriter = new StickerEventListener() {
        @Override
        public final boolean isPackageDownloaded(String packageId) {
            // A package counts as downloaded as soon as its row exists, whether or not its files
            // are on disk.
            return packageTable.getPackage(packageId) != null;
        }

        @Override
        public final void onPackageUpdated(@NonNull StickerPackage packageData) {
            // Must run off the main thread. A failed or negative package insert skips the sticker
            // insert, because both go to the same catch. SQL failures are only logged at debug
            // level and never reach the caller.
            final StickerPackageTable table = packageTable;
            SystemUtils.assertNotMainThread("Sticker_Package_Table:insertPackage, withStickers=true");
            final SQLiteDatabase database = table.getDatabase();
            try {
                final long rowId = database.insertOrThrow("Sticker_Package_Table", null, packageData.toContentValues());
                if (rowId < 0L) {
                    throw new SQLException("Insert row failed. Return value is=" + rowId + ", package=" + packageData);
                }
                ((StickerItemTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Item_Table")).insertStickers(packageData.getStickers());
                LogManager.logger.debug("Sticker_Package_Table:insertPackage, finished successful");
            } catch (SQLException e) {
                LogManager.logger.debug("Sticker_Package_Table:insertPackage, " + e.getMessage());
            }
        }

        @Override
        public final void onStickerDownloaded(String packageId, String stickerId) {
            // Only the id and icon path are set on this record; the downloader hands the icon's
            // file path as the second argument. It is written with isDownloaded=false.
            final StickerPackage packageData = new StickerPackage();
            packageData.setPackageId(packageId);
            packageData.setIconPath(stickerId);
            packageTable.updatePackage(packageData, false);
        }

        @Override
        public final void onPackageStateChanged(@NonNull StickerPackage packageData, boolean isDownloaded) {
            packageTable.updatePackage(packageData, isDownloaded);
        }
    };

    /**
     * Resolves a child path against the given directory, making sure the result stays inside the stickers folder.
     */
    @NonNull
    private File resolveInStickersDir(@NonNull File base, String name) {
        // Both paths are made canonical, so ".." parts and symlinks are resolved before comparing.
        // The separator is appended so that a sibling such as ".../stickers_old/a" does not match
        // root ".../stickers". Example: root /files/stickers with name "../x" gives /files/x and
        // is rejected. The file returned is the unresolved one, not the canonical one.
        final File file = new File(base, name);
        try {
            final String rootPath = stickersDir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                throw new IllegalArgumentException(TAG + ":path outside of stickers folder: " + name);
            }
        } catch (IOException e) {
            // An unresolvable path is rejected the same way as an escaping one, so callers only
            // see IllegalArgumentException.
            throw new IllegalArgumentException(TAG + ":cannot resolve path: " + name, e);
        }
        return file;
    }

    public StickerManager(@NonNull Context context) {
        // Read once. Turning the flag on later does not create iconCache for this instance.
        final boolean stickersEnabled = FeatureConfig.getBoolean("feature_enable_stickers");
        LogManager.logger.info(TAG + ", instance, enabled=" + stickersEnabled);

        stickerApi = new StickerWebServiceProvider();
        downloader = new StickerDownloader(context, this);

        packageTable = (StickerPackageTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Package_Table");
        itemTable = (StickerItemTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Item_Table");

        stickersDir = new File(context.getFilesDir(), "stickers");

        if (stickersEnabled) {
            // maxMemory is in bytes, so this is KiB, and the cache gets an eighth of it. Example:
            // a 256 MiB heap gives 262144 KiB and 32768. With no sizeOf override, LruCache counts
            // each entry as 1, so this caps the number of drawables, not their memory.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            iconCache = new LruCache<>(cacheSize);
        }

        // A failed mkdirs is only logged. Construction goes on, and later writes into the folder
        // fail at that point.
        if (!stickersDir.exists()) {
            if (!stickersDir.mkdirs()) {
                LogManager.logger.error("Stickers folder does not exist!");
            }
        }
    }

    /**
     * Check stickers for given mode
     *
     * @param mode     @see {@link UpdateMode}
     */
    public final void checkForNewStickers(final int mode) {
        // Asynchronous. On success the package list goes to UpdateStickersTask. On failure
        // initialization is marked finished at once. Either way, listeners are notified once the
        // round ends.
        LogManager.logger.info(TAG + ":checkForNewStickersAndUpdate");

        final StickerServiceParams.StickerServiceCallback callback = new StickerServiceParams.StickerServiceCallback() {
            @Override
            public final void onSuccess(PackageListResponse    response) {
                LogManager.logger.info(TAG + ":getUserStickers, onSuccess " + response);
                final UpdateStickersTask task = new UpdateStickersTask(mode);
                task.execute(response);
            }

            @Override
            public final void onError(final String    reason) {
                LogManager.logger.error(TAG + ":getUserStickers, onFail " + reason);
                LogManager.logger.info(TAG + ":onInitializationFinished");
                if (!initialized) {
                    initialized = true;
                }
                notifyUpdateListeners();
            }
        };
        stickerApi.getUserStickers(new StickerServiceParams(callback));
    }

    /**
     * Indicates was the {@link #checkForNewStickers(int)} method finished
     *
     * @return true if initialized
     */
    public final boolean isInitialized() {
        LogManager.logger.info(TAG + ":initialized, " + initialized);
        return initialized;
    }

    /**
     * Indicates downloading is in progress
     *
     * @return true otherwise false
     */
    public final boolean isDownloading() {
        final boolean isDownloading = downloader.hasActiveDownloads();
        LogManager.logger.info(TAG + ":isDownloading, " + isDownloading);
        return isDownloading;
    }

    /**
     * @param packageData data to check
     * @return true if the package is queued for download
     */
    public final boolean isPackageDownloading(StickerPackage packageData) {
        return downloader.isQueued(packageData);
    }

    /**
     * Checks all files needed for sticker package is available
     *
     * @param packageData sticker package data to check
     * @return true if all files are available
     */
    public static boolean allFilesDownloaded(@NonNull StickerPackage packageData) {
        // result starts false, so a package with an icon but no stickers reports false. A missing
        // icon also gives false without checking any sticker.
        final boolean isIconsExist = packageData.getIconFile().exists();
        boolean result = false;
        if (isIconsExist) {
            for (Sticker stickerData : packageData.getStickers()) {
                result = stickerData.getImageFile().exists();
                if (!result) {
                    LogManager.logger.info(TAG + ":allFilesDownloaded, didnt finish download for " + stickerData);
                    break;
                }
            }
        }
        LogManager.logger.info(TAG + ":allFilesDownloaded, package=" + packageData.getPackageId() + ", allDownloaded " + result);
        return result;
    }

    /**
     * Delegates call to {@link StickerDownloader}
     */
    private void downloadPackage(@Nullable final StickerPackage packageData) {
        // Fails early with a message before anything is queued in the downloader.
        if (packageData == null) {
            throw new NullPointerException(TAG + ":download, null stickers packacge reference");
        }
        LogManager.logger.info(TAG + ":download, package: " + packageData.getPackageId() + ", auto " + packageData.isAutoDownload());

        downloader.downloadPackage(packageData, new StickerDownloader.ResultCallback() {
            @Override
            public final void onResult(@NonNull final Object result) {
                // Listeners are notified only when the icon and every sticker file of the returned
                // package exist.
                StickerPackage data = (StickerPackage) result;
                LogManager.logger.debug(TAG + ":download():onDownloadComplete() pckg: " + packageData.toString() + " data: " + data.toString());
                if (data != null && allFilesDownloaded(data)) {
                    LogManager.logger.debug(TAG + ":download():onDownloadComplete() data != null &&  allFilesDownloaded(data)");
                    // Only manual (non-auto) downloads set this preference. It flips to true once
                    // and is never cleared here. commit() writes synchronously on the callback's
                    // thread.
                    if (!data.isAutoDownload()) {
                        final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
                        if (!prefs.getBoolean("is_first_sticker_package_downloaded", false)) {
                            LogManager.logger.info(TAG + ":updated, first manual packaged download is complete");
                            prefs.edit().putBoolean("is_first_sticker_package_downloaded", true).commit();
                        }
                    }
                    notifyUpdateListeners();
                }
            }
        });
    }

    /**
     * Download sticker synchronously. Requires execution within a worker thread!
     *
     * @param sticker sticker's data
     */
    public final void downloadSticker(@NonNull Sticker sticker) {
        // Blocks until the copy ends. Throws from assertNotMainThread when called on the main
        // thread.
        SystemUtils.assertNotMainThread("StickersManager:download: " + sticker);
        LogManager.logger.info(TAG + ":download, sync, sticker " + sticker);
        // Downloads only when the image file is missing. The target comes from pathProvider, so
        // package id and image uuid must stay inside stickersDir, or IllegalArgumentException is
        // thrown.
        if (!sticker.getImageFile().exists()) {
            final String iconUri = StickerWebServiceProvider.getContentUrl(sticker.getImageUuid());
            StickerDownloader.downloadFile(iconUri, pathProvider.getStickerFile(sticker));
        } else {
            itemTable.readPackageStickers(sticker.getPackageId()).contains(sticker);
        }
    }

    /**
     * Only the id is set. autoDownload=false makes a complete download count as manual, so it can
     * set "is_first_sticker_package_downloaded".
     */
    public final void downloadPackageById(String packageId) {
        StickerPackage pckg = new StickerPackage();
        pckg.setPackageId(packageId);
        pckg.setAutoDownload(false);
        downloadPackage(pckg);
    }

    /**
     * Return drawable from cache if it found, otherwise load it from the sticker's file
     *
     * @param stickerData sticker data
     * @return loaded drawable
     */
    @Nullable
    public final Drawable getStickerDrawable(@NonNull final Sticker stickerData) {
        // Caches only when iconCache exists, which is only when stickers were enabled at
        // construction. Sticker images and package icons share one cache, keyed by image uuid. A
        // missing file returns null and is not cached, so the next call reads the disk again.
        Drawable drawable = iconCache != null ? iconCache.get(stickerData.getImageUuid()) : null;
        if (drawable == null) {
            // load image file
            drawable = loadDrawable(stickerData.getImageFile());
        }
        if (drawable != null && iconCache != null) {
            iconCache.put(stickerData.getImageUuid(), drawable);
        }
        return drawable;
    }

    /**
     * Checks if sticker file exists in stickers folder
     *
     * @return true if file was already downloaded, otherwise false
     */
    public final boolean hasSticker(@NonNull final Sticker sticker) {
        final File file = pathProvider.getStickerFile(sticker);
        return file.exists();
    }

    /**
     * Return drawable from cache if it found, otherwise load it from the package's icon file
     *
     * @param packageData package data
     * @return loaded drawable
     */
    @Nullable
    public final Drawable getPackageIcon(@NonNull StickerPackage packageData) {
        // Keyed by the package's image uuid but loaded from its icon file. A key shared with a
        // sticker returns whichever drawable was cached first.
        Drawable drawable = iconCache != null ? iconCache.get(packageData.getImageUuid()) : null;
        if (drawable == null) {
            // load image file
            drawable = loadDrawable(packageData.getIconFile());
        }
        if (drawable != null && iconCache != null) {
            iconCache.put(packageData.getImageUuid(), drawable);
        }
        return drawable;
    }

    /**
     * Create drawable from image file
     *
     * @param file image file
     * @return drawable, null if the file does not exist
     */
    @Nullable
    private static Drawable loadDrawable(@NonNull File file) {
        // Returns null, and does not throw, when the file does not exist.
        Drawable drawable = null;
        if (file.exists()) {
            drawable = SvgDrawableLoader.createDrawable(file);
        } else {
            LogManager.logger.error(TAG + ":getImage, file was not found: " + file.getPath());
        }
        return drawable;
    }

    public final synchronized void addUpdateListener(@Nullable StickersUpdatable listener) {
        // Duplicates are rejected with an error log, and null is ignored without one.
        if (updateListeners.contains(listener)) {
            LogManager.logger.error(TAG + ":addUpdateListener, this listener is already set");
            return;
        }
        if (listener != null) {
            updateListeners.add(listener);
            LogManager.logger.info(TAG + ":addUpdateListener, added " + listener);
        }
    }

    public final synchronized void removeUpdateListener(StickersUpdatable listener) {
        if (updateListeners.contains(listener)) {
            updateListeners.remove(listener);
            LogManager.logger.info(TAG + ":removeUpdateListener, removed " + listener);
        } else {
            LogManager.logger.error(TAG + ":removeUpdateListener, listener was not found");
        }
    }

    /**
     * Runs on the caller's thread: the main thread from onPostExecute, otherwise the thread of the
     * service or downloader callback.
     */
    final void notifyUpdateListeners() {
        final List<StickersUpdatable> listeners;
        synchronized (this) {
            listeners = new LinkedList<>(updateListeners);
        }
        for (StickersUpdatable listener : listeners) {
            listener.update();
        }
    }

    /**
     * Handles sticker packages loading
     *
     * @param callback receives batch of packages data
     */
    public final void loadPackages(PackagesCallback callback) {
        // Always loads every stored package. The callback runs on the main thread from
        // onPostExecute.
        new GetPackagesTask(PackageType.ALL, callback).execute();
    }

    public final void addPackage(String pckgId, boolean visible) {
        StickerPackage pcgkData = new StickerPackage();
        pcgkData.setPackageId(pckgId);
        pcgkData.setVisible(visible);
        // Writes only the id and visibility, with isDownloaded=false.
        packageWriter.onPackageStateChanged(pcgkData, false);
    }

    @NonNull
    public final String getStickerPath(@NonNull Sticker stickerData) {
        return pathProvider.getStickerFile(stickerData).getAbsolutePath();
    }

    /**
     * See {@link StickerDownloader.DownloadContext#getStorage()} for details
     *
     * @return file path provider object
     */
    @Override
    @Nullable
    public final StickerFileResolver getStorage() {
        return pathProvider;
    }

    /**
     * See {@link StickerDownloader.DownloadContext#getDownloader()} for details
     *
     * @return package writer object
     */
    @Override
    @Nullable
    public final StickerEventListener getDownloader() {
        return packageWriter;
    }

    /**
     * Update sticker data record
     *
     * @param packageId package's Id
     * @param stickerId sticker's Id
     */
    public final void updateSticker(String packageId, String stickerId) {
        // Stamps the current time into the row. Exactly one row must match both ids. An unknown
        // sticker gives 0, which is logged at debug level and not thrown. Must run off the main
        // thread.
        Sticker stickerData = new Sticker();
        stickerData.setStickerId(stickerId);
        stickerData.setPackageId(packageId);
        stickerData.setDataValue(System.currentTimeMillis());
        final StickerItemTable table = itemTable;
        SystemUtils.assertNotMainThread("Sticker_Item_Table:update");
        final SQLiteDatabase database = table.getDatabase();
        try {
            final String[] args = {stickerData.getStickerId(), stickerData.getPackageId()};
            final int updated = database.update("Sticker_Item_Table", stickerData.toContentValues(), "StickerId=? AND PackageId=?", args);
            if (updated != 1) {
                throw new SQLException("Update row failed. Return value is=" + updated + ", sticker=" + stickerData);
            }
            LogManager.logger.debug("Sticker_Item_Table:update, finished successful");
        } catch (SQLException e) {
            LogManager.logger.debug("Sticker_Item_Table:update: " + e.getMessage());
        }
    }

    @Nullable
    public final Cursor getRecentStickers() {
        // The row limit comes from "stickers_max_recently_used_count".
        return itemTable.queryRecentlyUsedStickers(FeatureConfig.getInt("stickers_max_recently_used_count"));
    }

    @Nullable
    public final Cursor getStickersForPackage(String packageId) {
        return itemTable.queryPackageStickers(packageId);
    }

    /**
     * A value of 0 or less turns off the recent page. StickersPagerAdapter then has no page 0
     * offset.
     */
    public static boolean isRecentStickersEnabled() {
        return FeatureConfig.getInt("stickers_max_recently_used_count") > 0;
    }

    /**
     * Asynchronous package list update
     */
    private final class UpdateStickersTask extends AsyncTask<PackageListResponse, Void, Void> {
        /**
         * Expected to be one of the UpdateMode values. Any other value only saves the new
         * packages.
         */
        private int mode;

        @Nullable
        @Override
        protected final Void doInBackground(PackageListResponse... params) {
            LogManager.logger.info(TAG + ":UpdateStickersTask:doInBackground");
            // Only the first argument is used. A null response or package array skips saving and
            // downloading, but onPostExecute still marks initialization finished.
            final PackageListResponse response = params[0];
            if (response != null && response.getPackages() != null) {
                // Only packages not yet in the table are saved. DOWNLOAD_NEW downloads these and
                // the saved ones whose files never arrived (a download is dropped without storage
                // access), while AUTO_DOWNLOAD reads the table again.
                final List<StickerPackage> packages = getPackagesDiff(response.getPackages());
                packageTable.insertPackages(packages);

                switch (mode) {
                    case UpdateMode.DOWNLOAD_NEW:
                        final List<StickerPackage> incomplete = packageTable.readIncompletePackages();
                        downloadNewStickers(incomplete != null ? incomplete : packages);
                        break;
                    case UpdateMode.AUTO_DOWNLOAD:
                        doAutomaticDownload();
                        break;
                    default:
                        break;
                }
            }
            return null;
        }

        public UpdateStickersTask(int mode) {
            super();
            this.mode = mode;
        }

        /**
         * Return list of packages those have not been saved to data base yet
         *
         * @param receivedData data received from server
         * @return list of new packages
         */
        @NonNull
        private List<StickerPackage> getPackagesDiff(@NonNull final StickerPackage[] receivedData) {
            SystemUtils.assertNotMainThread(TAG + ":getPackagesDiff");
            LogManager.logger.debug(TAG + ":getPackagesDiff");

            List<StickerPackage> newPackages = new LinkedList<>();
            final List<StickerPackage> allPackages = packageTable.readAllPackages();
            // Membership uses StickerPackage.equals. With a null or empty table, every received
            // package counts as new.
            if (allPackages != null && !allPackages.isEmpty()) {
                for (StickerPackage receivedPackage : receivedData) {
                    if (!allPackages.contains(receivedPackage)) {
                        LogManager.logger.debug(TAG + ":getPackagesDiff, add new package " + receivedPackage);
                        newPackages.add(receivedPackage);
                    } else {
                        LogManager.logger.debug(TAG + ":getPackagesDiff, is already saved " + receivedPackage);
                    }
                }
            } else {
                LogManager.logger.debug(TAG + ":getPackagesDiff, no existing data, write all received packages");
                // Arrays.asList gives a fixed-size list, so callers must not add to or remove from
                // the result.
                newPackages = Arrays.asList(receivedData);
            }
            return newPackages;
        }

        /**
         * Downloads all new packages.
         *
         * @param packages new packages for download
         */
        private void downloadNewStickers(List<StickerPackage> packages) {
            SystemUtils.assertNotMainThread(TAG + ":downloadNewStickers");
            LogManager.logger.info(TAG + ":downloadNewStickers, packages count=" + packages.size());
            for (StickerPackage newPackage : packages) {
                downloadPackage(newPackage);
            }
        }

        /**
         * Downloads all packages that have flag {@link StickerPackage#isAutoDownload()},
         * only the icons of the others
         */
        private void doAutomaticDownload() {
            // Auto packages are fetched in full. For the others, only a missing icon is requested,
            // and listeners are notified when it returns.
            SystemUtils.assertNotMainThread(TAG + ":doAutomaticDownload");
            final List<StickerPackage> packages = packageTable.readIncompletePackages();
            if (packages == null) {
                LogManager.logger.info(TAG + ":doAutomaticDownload, packages is NULL");
                return;
            }
            LogManager.logger.info(TAG + ":doAutomaticDownload, packages count=" + packages.size());
            for (final StickerPackage pack : packages) {
                if (pack.isAutoDownload()) {
                    downloadPackage(pack);
                } else {
                    LogManager.logger.info(TAG + ":doAutomaticDownload,downloadIcon not auto download");
                    final File iconFile = pack.getIconFile();
                    if (!iconFile.exists()) {
                        downloader.downloadFile(pack, new StickerDownloader.ResultCallback() {
                            @Override
                            public final void onResult(Object result) {
                                notifyUpdateListeners();
                            }
                        });
                    }
                    LogManager.logger.info(TAG + ":downloadIcon, package " + pack + ", exists " + iconFile.exists());
                }

            }
        }

        @Override
        protected final void onPostExecute(Void result) {
            LogManager.logger.info(TAG + ":onInitializationFinished");
            // Runs on the main thread after doInBackground, even when nothing was saved.
            if (!initialized) {
                initialized = true;
            }
            notifyUpdateListeners();
        }
    }

    /**
     * Handles packages loading in background
     */
    final class GetPackagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * ALL replaces this list with the table result. POPUP_VISIBLE appends only visible
         * packages whose icon and sticker files all exist.
         */
        @Nullable
        private List<StickerPackage> packages = new LinkedList<>();

        private final PackageType type;
        private PackagesCallback callback;

        public GetPackagesTask(PackageType type, PackagesCallback callback) {
            super();
            this.callback = callback;
            this.type = type;
        }


        @Override
        protected final void onPostExecute(Void result) {
            LogManager.logger.info(TAG + ":GetPackagesTask,onPostExecute, mPackages=" + packages.size());
            callback.onPackagesLoaded(packages);
        }

        @Nullable
        @Override
        protected final Void doInBackground(Void... params) {
            LogManager.logger.info(TAG + ":GetPackagesTask, doInBackground mType=" + type);
            switch (type) {
                case POPUP_VISIBLE:
                    for (StickerPackage pckg : packageTable.readPopupVisiblePackages()) {
                        if (StickerManager.allFilesDownloaded(pckg)) {
                            packages.add(pckg);
                        }
                    }
                    break;

                case ALL:
                    packages = packageTable.readAllPackages();
                    break;

                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Defines packages that should be shown at popup menu
     */
    enum PackageType {
        POPUP_VISIBLE,
        ALL
    }

    /**
     * A view that shows the packages a {@link GetPackagesTask} loaded for it.
     */
    public interface StickerSelectionListenerHolder {
        void showPackages(List<StickerPackage> packages);
    }

    /**
     * Callback for packages loading
     */
    public interface PackagesCallback {
        /**
         * Called when all packages was loaded
         *
         * @param packages packages those should be handled
         */
        void onPackagesLoaded(List<StickerPackage> packages);
    }

    /**
     * Configures options for sticker downloading
     */
    public static final class UpdateMode {
        /**
         * Holds only constants for checkForNewStickers(int).
         */
        protected UpdateMode() {
        }

        /**
         * Download all available packages those have {@link StickerPackage#isAutoDownload()} flag
         */
        public static final int AUTO_DOWNLOAD = 1;

        /**
         * Download only new packages
         */
        public static final int DOWNLOAD_NEW = 2;
    }
}
