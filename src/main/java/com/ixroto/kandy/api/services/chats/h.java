package com.ixroto.kandy.api.services.chats;

/** An image as the app reads it (ImageMessage). */
public interface h extends com.ixroto.kandy.api.services.c.ImageContent {
    /** The local file of the image. */
    android.net.Uri d();
}
