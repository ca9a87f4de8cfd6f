/*
 * Service request reused as a group media item, which sendUpdate in GroupChatOperations takes. Its
 * accessors read and write inherited fields, and loadFromUri hands the Uri to the inherited
 * initService.
 */
package com.ixroto.kandy.api.services.group;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.response.ServiceRequest;

/**
 * Exposes ServiceRequest fields under media names: requestId is the group name, and service is the
 * thumbnail.
 */
public class GroupMediaItem extends ServiceRequest implements com.ixroto.kandy.api.services.f.GroupChange {
    public final String getName() {
        return this.requestId;
    }

    /**
     * Propagates any KandyGeneralException from initService to the caller.
     */
    public final void loadFromUri(Uri uri) throws KandyGeneralException {
        initService(uri);
    }

    public final void setThumbnail(ImageMessage thumbnail) {
        this.service = thumbnail;
    }

    public final void setName(String name) {
        this.requestId = name;
    }

    public final ImageMessage getThumbnail() {
        return this.service;
    }

    public final Uri getUri() {
        return this.uri;
    }
}
