/*
 * Receives messaging events: media downloads, status and progress changes, received items with
 * sender and recipient, failures with a server timestamp and client cookie, and batches of
 * delivery and read receipts. Listeners are registered through MessageStore.addListener.
 */
package com.ixroto.kandy.api.services.chats;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;

import java.util.List;

public interface MessageListener{

    void onMediaDownloaded(MessageRecord message, Uri value);
    void onMessageStatusChanged(MessageRecord message, MessageStatusInfo status);
    void onMessageProgress(MessageRecord message, AddressType progress);
    void onMessageReceived(TypingIndicationItem item, UserUri sender, UserUri recipient);
    void onMessageFailed(MessageRecord message, int serverTimestamp, String clientCookie);
    void onMessagesSent(List<ChatDeliveredReceipt> id);
    void onMessagesRead(List<ChatReadReceipt> id);
}
