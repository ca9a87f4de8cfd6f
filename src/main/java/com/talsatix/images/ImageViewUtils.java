package com.talsatix.images;

import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * Helpers for image views whose size follows their content.
 */
public final class ImageViewUtils {

    private ImageViewUtils() {
    }

    /**
     * Makes a view with a FIT_* scale type take the bounds of the scaled image, so a wrap_content
     * view keeps the image's aspect ratio; other scale types fill the view's own bounds.
     */
    public static void applyScaleType(@NonNull ImageView view) {
        ImageView.ScaleType scaleType = view.getScaleType();
        boolean fit = scaleType == ImageView.ScaleType.FIT_START
                || scaleType == ImageView.ScaleType.FIT_CENTER
                || scaleType == ImageView.ScaleType.FIT_END;
        view.setAdjustViewBounds(fit);
    }
}
