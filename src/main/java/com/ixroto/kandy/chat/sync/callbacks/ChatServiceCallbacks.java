/*
 * Declares the operations a chat sync service offers: sending, fetching conversations, groups,
 * contacts and messages, requesting history, deleting messages, cancelling a fetch and syncing
 * typing items. It also declares deletion-listener registration and the EventCallback setter. Most
 * operations take a VoidCallback; history takes a ResultHandler and sending takes a StatusHandler.
 */
package com.ixroto.kandy.chat.sync.callbacks;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.DeletedEventListener;
import com.ixroto.kandy.api.services.events2.ResultHandler;
import com.ixroto.kandy.api.services.events2.StatusHandler;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.events.model.EventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface ChatServiceCallbacks {

	void sendMessage(UserUri messageSender, int pendingID, long timestamp,
			StatusHandler mSendingStatusHandler);

	void fetchConversations(VoidCallback callback);

	/**
	 * Paired with removeListener, which takes the same DeletedEventListener back out.
	 */
	void addListener(DeletedEventListener de);

	void requestHistory(long timestamp, ResultHandler handler);

	void syncEvents(TypingIndicationItem item, UserUri senderUri,
			VoidCallback cb);

	/**
	 * EventDispatcher stores this callback and hands it outgoing message batches.
	 */
	void setCallback(EventCallback cb);

	void cancelFetch(VoidCallback cb);
	
	void fetchGroups(List<UserUri> groupUris, VoidCallback cb);

	void fetchContacts(List<String> me, UserUri senderUri,
			VoidCallback cb);

	void fetchMessage(UUID messageID, VoidCallback cb);

	void fetchMessagesById(ArrayList<UUID> messageIDs,
			VoidCallback cb);

	void deleteMessages(ArrayList<UUID> messageIDs,VoidCallback cb);

	void removeListener(DeletedEventListener de);

}
