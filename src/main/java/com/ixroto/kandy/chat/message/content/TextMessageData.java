/*
 * Holds plain-text chat content; it returns no content uri, projection or message type, so no
 * media store lookup applies to it.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;

import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MessageInfo;

/**
 * Text content of a chat message; it has no media columns to query.
 */
public final class TextMessageData extends BaseMessageData implements MessageInfo {

    public TextMessageData(String messageText) {
        // The base gets an empty string, and the real text is stored directly afterwards.
        super("");
        this.text = messageText;
        mimeType = "text/plain";
    }

    @Override
    protected Uri getContentUri() {
        return null;
    }

    @Override
    protected void loadFromCursor(Cursor cursor) {

    }

    @Override
    protected String[] getProjection() {
        return null;
    }

    @Override
    protected String getMessageType() {
        return null;
    }

    @Override
    public long getSize() {
        // Size is the text's length in bytes in the platform default charset, not its character
        // count.
        return text.getBytes().length;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.TEXT;
    }

    @Override
    public boolean isFileBacked() {
        return false;
    }

    @Override
    public boolean exceedsSizeLimit() {
        // True only above 1,000,000 bytes. For example, 1,000,001 bytes gives 1.000001 > 1, which
        // is true, while exactly 1,000,000 gives 1.0, which is false.
        return getSize() / 1000000f > 1;
    }

}
