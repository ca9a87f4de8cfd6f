package com.ixroto.kandy.api.services.f;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.services.chats.ImageMessage;

/** What a group update changed, as the app reads it (GroupMediaItem): name and image. */
public interface GroupChange {
    String getName();

    void loadFromUri(Uri uri) throws KandyGeneralException;

    ImageMessage getThumbnail();

    Uri getUri();

    /** The group name. */
    default String a() {
        return getName();
    }

    default void a(Uri uri) throws KandyGeneralException {
        loadFromUri(uri);
    }

    /** The new image. */
    default ImageMessage b() {
        return getThumbnail();
    }

    /** The image address; EMPTY_URI when the image was removed. */
    default Uri c() {
        return getUri();
    }
}
