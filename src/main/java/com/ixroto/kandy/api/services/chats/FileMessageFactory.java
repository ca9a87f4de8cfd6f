package com.ixroto.kandy.api.services.chats;

/** The app's names for the {@link MessageFactory} file messages. */
public final class FileMessageFactory {
    private FileMessageFactory() {
    }

    /** A file message for the file at the Uri. */
    public static FileMessage a(String source, android.net.Uri uri) throws com.ixroto.kandy.api.error.KandyGeneralException {
        return MessageFactory.createMediaMessage(source, uri);
    }

    /** An image message for the file at the Uri. */
    public static ImageMessage b(String uid, android.net.Uri uri) throws com.ixroto.kandy.api.error.KandyGeneralException {
        return MessageFactory.createGroupImage(uid, uri);
    }
}
