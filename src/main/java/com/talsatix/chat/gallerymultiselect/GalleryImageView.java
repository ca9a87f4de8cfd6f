/*
 * Image view for one gallery cell that loads its picture off the main thread. Callers set the path
 * and media kind with setSource, then call loadImage, which shows the placeholder and uses a hit
 * in the application's shared image cache at once. On a miss it schedules a LocalImageLoader
 * thread 300 ms later. A new loadImage call drops a still-pending schedule and interrupts a
 * running loader, so a superseded request is cancelled or told to stop. rotateBitmap and
 * calculateSampleSize serve the loader's decode.
 */
package com.talsatix.chat.gallerymultiselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talsatix.KandyApplication;
import com.talsatix.ChatManager;
import com.talsatix.log.LogManager;

public class GalleryImageView extends ImageView {

    /**
     * Shared by every instance; the image fragment sets it to a quarter of the shorter screen side
     * before its grid loads.
     */
    public static int thumbnailSize = 100;
    String path;
    boolean decoded;
    boolean isImage;
    private int placeholderRes = -1;
    /**
     * Only the two-argument constructor creates this handler, and loadImage posts through it.
     */
    private Handler handler;
    @Nullable
    private Thread loaderThread;

    public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        handler = new Handler();
    }

    public final void setSource(String path, Boolean isImage) {
        this.path = path;
        this.isImage = isImage;
    }

    public final void loadImage() {
        if (loaderThread != null) {
            loaderThread.interrupt();
            // Delayed starts are posted with this view as the token, so only this view's pending
            // start is removed.
            handler.removeCallbacksAndMessages(this);
        }

        // -1 means no placeholder, so the previous bitmap of a reused view is cleared instead.
        if (placeholderRes != -1) {
            setImageDrawable(getResources().getDrawable(this.placeholderRes));
        } else {
            setImageDrawable(null);
        }

        if (this.path != null) {
            Bitmap bitmap = KandyApplication.getInstance().getImManager().getImageCache().get(this.path);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                // Start a new thread to decode the bitmap from file and load it
                handler.postAtTime(new Runnable() {
                    @Override
                    public final void run() {
                        LogManager.logger.debug("GalleryImageView:setFromLocal text");

                        if (loaderThread != null) {
                            loaderThread.interrupt();
                        }
                        loaderThread = new Thread(new LocalImageLoader(GalleryImageView.this));
                        loaderThread.start();
                    }
                }, this, SystemClock.uptimeMillis() + 300);
            }
        }
    }

    /**
     * Rotates by the orientation ChatManager reports for the path; a zero rotation returns the
     * input unchanged, and running out of memory returns null.
     */
    final Bitmap rotateBitmap(Bitmap bitmap) {
        try {
            Context context = KandyApplication.getInstance().getAppContext();
            int rotation = ChatManager.getOrientation(Uri.parse(this.path));
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (OutOfMemoryError error) {
            LogManager.logger.error("GalleryImageAdapter setBitmap - thumbnalil out of memroy error");
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void finalize() throws Throwable {
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        this.loaderThread = null;
        super.finalize();
    }

    public final void resetDecoded() {
        this.decoded = false;
    }

    static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // An interrupted loader skips the maths and gets 8; this call also clears the interrupt
        // flag.
        if (Thread.interrupted()) {
            return 8;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // The result is never below 8: a 4000x3000 image for 100x100 gives ratios 40 and 30, so
        // 30; a 400x300 image gives 4 and 3, so 3, which is raised to 8.
        return Math.max(inSampleSize, 8);
    }
}
