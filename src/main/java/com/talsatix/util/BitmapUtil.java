package com.talsatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.port.storage.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for Bitmaps
 */
public final class BitmapUtil {

    /**
     * Decodes a file into a bitmap sampled down towards the required size,
     * or returns null if the file has no valid dimensions.
     */
    @Nullable
    public static Bitmap decodeSampledBitmap(String fileName, int requiredWidth,
            int requiredHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass allocates no pixels. Width and height stay at zero or below when the
        // file cannot be decoded, which leads to null.
        BitmapFactory.decodeFile(fileName, options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            return BitmapFactory.decodeFile(fileName, options);
        } else {
            return null;
        }
    }

    private static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int requiredWidth,
            int requiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Images already within the requested size decode at full size.
        int inSampleSize = 1;
        // Example: 4000x3000 requested at 1000x1000 gives halves 2000x1500. The size becomes 2,
        // then stops since 1500/2 < 1000, so the image decodes at 2000x1500.
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= requiredHeight
                    && (halfWidth / inSampleSize) >= requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Normalize the image rotation according to EXIF orientation flag.
     * Read Exif info from a photo and rotate it as appropriate.
     * <p/>
     * Note: exif metadata would be lost after the rotation, the image will abandon
     * its orientation metadata.
     */
    public static void rotateImageFile(@NonNull Context context, @NonNull Uri uri) throws Exception {
        // - Determine path and open EXIF interface.
        String filePath = FileSystem.getRealPathFromUri(uri).getPath();
        ExifInterface exifInterface = new ExifInterface(filePath);
        // - Define matrix via angle from EXIF.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        // Only 90, 180 and 270 degree orientations are handled; flips and other values leave the
        // file unchanged.
        int angle;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            default:
                angle = -1;
                break;
        }

        if (angle == -1) {
            return; // No rotation needed
        }
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("Empty Image Stream");
        }

        // The image is copied into memory so the bounds pass and the pixel pass can both read it.
        // reset rewinds this in-memory stream to the start.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) != -1) {
            baos.write(chunk, 0, n);
        }
        is.close();
        byte[] buffer = baos.toByteArray();

        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bais, null, options);
        Bitmap bitmap = null;
        if (options.outHeight > 0 && options.outWidth > 0) {
            // Decode bitmap with inSampleSize set
            bais.reset();
            options.inJustDecodeBounds = false;
            options.inSampleSize =
                    BitmapUtil.calculateInSampleSize(options, 1024, 1024);
            bitmap = BitmapFactory.decodeStream(bais, null, options);
        }
        bais.close();

        Matrix matrix = new Matrix();
        // A positive angle turns the image clockwise on screen, which matches the EXIF rotate
        // values.
        matrix.postRotate(angle);

        // Rotate bitmap and write it back to the same uri.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        // The same uri is overwritten, always as JPEG at quality 100, whatever the source format
        // was.
        OutputStream os = context.getContentResolver().openOutputStream(uri);

        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        resultBitmap.recycle();
    }
}
