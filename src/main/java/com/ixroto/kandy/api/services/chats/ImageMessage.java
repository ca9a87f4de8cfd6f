/*
 * A file message whose inherited d returns the file URI.
 */
package com.ixroto.kandy.api.services.chats;

public interface ImageMessage extends FileMessage, h {

    @Override
    default android.net.Uri d() {
        return getUri();
    }
}
