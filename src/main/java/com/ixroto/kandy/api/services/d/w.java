package com.ixroto.kandy.api.services.d;

/** A download result as the app takes it: the file, the progress, or the failure. */
public abstract class w extends com.ixroto.kandy.api.services.events.UriCallback {
    public abstract void a(android.net.Uri uri);

    public abstract void a(com.ixroto.kandy.api.services.c.m statusInfo);

    public abstract void a(int errCode, String errMessage);

    @Override
    public void onUri(android.net.Uri uri) {
        a(uri);
    }

    @Override
    public void onMessage(com.ixroto.kandy.api.services.chats.MessageStatusInfo messageInfo) {
        a(messageInfo);
    }

    @Override
    public void handleEvent(int errCode, String errMessage) {
        a(errCode, errMessage);
    }
}
