/*
 * Maps sticker packages, stickers and plain names to files; only the root directory may be null.
 */
package com.talsatix.sticker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public interface StickerFileResolver {

    @Nullable
    File getRootDir();

    @NonNull
    File getPackageDir(StickerPackage item);

    @NonNull
    File getStickerFile(Sticker item);

    @NonNull
    File getFile(String stringFile);

}
