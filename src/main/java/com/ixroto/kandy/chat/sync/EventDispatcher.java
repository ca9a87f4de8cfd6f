/*
 * Fans out conversation and history deletion events to a lazily created set of
 * DeletedEventListener objects, and forwards outgoing message batches to a single EventCallback.
 * The set is created on the first addListener call, so the handle methods and removeListener do
 * nothing before then. dispatchMessages drops the batch while no callback is set. The shown
 * methods are final, and subclasses supply the remaining ChatServiceCallbacks operations.
 */
package com.ixroto.kandy.chat.sync;

import com.ixroto.kandy.api.services.events2.ConversationsDeletedEvent;
import com.ixroto.kandy.api.services.events2.DeletedEventListener;
import com.ixroto.kandy.api.services.events2.HistoryEventsDeletedEvent;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.events.model.EventCallback;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class EventDispatcher implements DeletedEventListener, ChatServiceCallbacks {

	/**
	 * Stays null until the first addListener; every reader checks for null first.
	 */
	protected Set<DeletedEventListener> listeners;
	protected EventCallback callback;

	@Override
	public final void handleConversationsDeleted(
			ConversationsDeletedEvent conversationsDeletedEvent) {
		if (listeners != null) {
			for (DeletedEventListener deletedListener : listeners)
				deletedListener
						.handleConversationsDeleted(conversationsDeletedEvent);
		}
	}

	@Override
	public final void addListener(DeletedEventListener listener) {
		if (listeners == null)
			listeners = new HashSet<DeletedEventListener>();
		// Being a HashSet, adding the same listener twice keeps one entry, and notification order
		// is not defined.
		listeners.add(listener);
	}

	@Override
	public final void handleHistoryEventsDeleted(
			HistoryEventsDeletedEvent eventsDeletedEvent) {
		if (listeners != null) {
			for (DeletedEventListener deletedListener : listeners)
				deletedListener.handleHistoryEventsDeleted(eventsDeletedEvent);
		}
	}
	
	@Override
	public final void setCallback(EventCallback callback) {
		this.callback = callback;
	}

	public final void dispatchMessages(ArrayList<OutgoingMessage> messages) {
		if (callback != null) {
			// The second argument is always null here.
			callback.onEvents(messages, null);
		}
	}

	@Override
	public final void removeListener(DeletedEventListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}
}
