/*
 * Background task that decodes the thumbnail for one GalleryImageView, stores it in the
 * application's shared image cache and hands a drawable back to the view on its UI thread. An
 * optional first pass reads only the image bounds, or builds a thumbnail for videos, and picks a
 * sample size from them. A second pass decodes the image downsampled, rotates it and caches it.
 * Interrupt checks between steps let loadImage abandon an outdated load.
 */
package com.talsatix.chat.gallerymultiselect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

final class LocalImageLoader implements Runnable {

    final GalleryImageView view;
    @Nullable
    BitmapDrawable drawable;

    LocalImageLoader(GalleryImageView view) {
        this.view = view;
        drawable = null;
    }

    @Override
    public final void run() {
        try {
            LogManager.logger.debug("GalleryImageView.setFromLocal().new Runnable() {...}:run text");
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap2;
            // The bounds pass runs only while the view is not marked decoded; otherwise the image
            // pass decodes with default options.
            if (!this.view.decoded) {
                options.inJustDecodeBounds = true;
                if (this.view.isImage && !Thread.interrupted()) {
                    // With inJustDecodeBounds set, decodeFile returns null and fills only outWidth
                    // and outHeight in options.
                    bitmap2 = BitmapFactory.decodeFile(this.view.path, options);
                    KandyApplication.getInstance().getImManager().getImageCache().put(this.view.path, bitmap2);
                } else if (!this.view.isImage && !Thread.interrupted()) {
                    bitmap2 = ThumbnailUtils.createVideoThumbnail(this.view.path, 3);
                    KandyApplication.getInstance().getImManager().getImageCache().put(this.view.path, bitmap2);
                } else {
                    bitmap2 = null;
                }
                options.inSampleSize = GalleryImageView.calculateSampleSize(options, GalleryImageView.thumbnailSize, GalleryImageView.thumbnailSize);
                options.inJustDecodeBounds = false;
            } else {
                bitmap2 = null;
            }
            // Images are decoded again with the chosen sample size; videos reuse the first-pass
            // thumbnail, so a video in a view already marked decoded gets no drawable.
            if (this.view.isImage && !Thread.interrupted()) {
                Bitmap rotatedBitmap = this.view.rotateBitmap(BitmapFactory.decodeFile(this.view.path, options));
                KandyApplication.getInstance().getImManager().getImageCache().put(this.view.path, rotatedBitmap);
                this.drawable = new BitmapDrawable(this.view.getResources(), rotatedBitmap);
            } else if (!Thread.interrupted() && bitmap2 != null) {
                this.drawable = new BitmapDrawable(this.view.getResources(), bitmap2);
            }
        } catch (Exception error) {
            LogManager.logger.debug("GalleryImageView.setFromLocal().new Runnable() {...}:runLoacl path = " + this.view.path + ", " + error.getMessage());
        }
        // Each Thread.interrupted call clears the flag, so an interrupt is consumed by the first
        // check that runs after it.
        if (this.drawable != null && !Thread.interrupted()) {
            this.view.post(new Runnable() {
                @Override
                public final void run() {
                    // This check runs on the UI thread, which executes the posted runnable, not on
                    // the loader thread.
                    if (!Thread.interrupted()) {
                        view.setImageDrawable(drawable);
                        drawable = null;
                    }
                }
            });
        }
    }

}
