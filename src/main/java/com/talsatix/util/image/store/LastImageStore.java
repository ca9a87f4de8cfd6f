package com.talsatix.util.image.store;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * The image the user picked last (for an avatar), kept while its upload runs.
 */
public final class LastImageStore {

    @Nullable
    private static Uri lastImage;

    private LastImageStore() {
    }

    public static synchronized void remember(@Nullable Uri uri) {
        lastImage = uri;
    }
}
