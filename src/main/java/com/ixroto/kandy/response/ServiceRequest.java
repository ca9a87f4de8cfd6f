/*
 * Holds a request id, a Uri and the ImageMessage built from that Uri. Subclasses call initService
 * to set the last two.
 */
package com.ixroto.kandy.response;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.api.services.chats.MessageFactory;
import com.ixroto.kandy.chat.message.content.GroupImage;

import java.util.UUID;

public class ServiceRequest
{
    protected String requestId;
    protected ImageMessage service;
    protected Uri uri;

    // "empty" URI
    public static final Uri EMPTY_URI = Uri.parse("");

    /**
     * Must run before uri or service is read, since both stay null until then. A Uri equal to
     * EMPTY_URI gets a GroupImage with a null UUID and reset height, width and orientation; any
     * other Uri goes to MessageFactory.createGroupImage with an empty first argument.
     */
    protected final void initService(Uri uri) throws KandyGeneralException
    {
        this.uri = uri;
        // an empty URI gets a placeholder image message
        if( EMPTY_URI.equals(uri))
        {
            service = new GroupImage();
            service.setUuid((UUID) null);
            ((GroupImage) service).resetHeight();
            ((GroupImage) service).resetWidth();
            ((GroupImage) service).resetOrientation();
        } else {
            service = MessageFactory.createGroupImage("", uri);
        }
    }
}
