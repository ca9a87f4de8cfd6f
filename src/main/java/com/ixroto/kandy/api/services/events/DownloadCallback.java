package com.ixroto.kandy.api.services.events;

/** A download result as the app takes it: the file, the progress, or the failure. */
public abstract class DownloadCallback extends UriCallback {
    public abstract void a(android.net.Uri uri);

    public abstract void a(com.ixroto.kandy.api.services.chats.MessageProgress progress);

    public abstract void a(int responseCode, String err);

    @Override
    public void onUri(android.net.Uri uri) {
        a(uri);
    }

    @Override
    public void onMessage(com.ixroto.kandy.api.services.chats.MessageStatusInfo messageInfo) {
        a(messageInfo);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
