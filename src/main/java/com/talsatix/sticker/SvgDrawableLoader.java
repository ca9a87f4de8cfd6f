/*
 * Helpers for showing SVG sticker images: one renders an SVG file into a PictureDrawable with the
 * AndroidSVG library, and the other sets a view's layer type to software.
 */
package com.talsatix.sticker;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;

import java.io.File;
import java.io.FileInputStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SvgDrawableLoader {

    private static final String TAG = "d";

    @Nullable
    public static Drawable createDrawable(@Nullable File f) {
        // Returns null for a null file or when opening, parsing or rendering fails; the error is
        // logged and the stream is closed either way.
        if (f == null) {
            return null;
        }
        PictureDrawable drawable = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
            drawable = new PictureDrawable(SVG.getFromInputStream(inputStream).renderToPicture());
        } catch (Exception ex) {
            LogManager.logger.error(TAG + ":createPictureDrawable, " + ex.getLocalizedMessage());
        } finally {
            FileHelper.closeQuietly(inputStream);
        }
        return drawable;
    }

    public static void enableHardwareLayer(@Nullable View view) {
        if (view == null) {
            return;
        }
        // The layer type set is software; setLayerType exists only from Honeycomb on, so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

}
