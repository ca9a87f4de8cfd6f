package com.ixroto.kandy.api.services.d;

/** A download result as the app takes it, with the progress under MessageStatusInfo's other name. */
public abstract class TransferCallback extends com.ixroto.kandy.api.services.events.DownloadCallback {
    public abstract void a(com.ixroto.kandy.api.services.c.TransferProgress statusInfo);

    @Override
    public void a(com.ixroto.kandy.api.services.chats.MessageProgress progress) {
        a((com.ixroto.kandy.api.services.c.TransferProgress) progress);
    }
}
