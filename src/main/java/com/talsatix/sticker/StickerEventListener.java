/*
 * Callbacks for sticker downloads and package changes, plus a query for whether a package with a
 * given id is downloaded.
 */
package com.talsatix.sticker;

public interface StickerEventListener {

    public abstract void onStickerDownloaded(String packageId, String stickerId);

    public abstract void onPackageUpdated(StickerPackage stickerPackage);

    public abstract void onPackageStateChanged(StickerPackage stickerPackage, boolean newState);

    public abstract boolean isPackageDownloaded(String packageId);
}
