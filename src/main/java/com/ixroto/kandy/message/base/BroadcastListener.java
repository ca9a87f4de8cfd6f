package com.ixroto.kandy.message.base;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.ChatDeliveredReceipt;
import com.ixroto.kandy.api.services.chats.ChatReadReceipt;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An abstract bridge that forwards every {@link MessageListener} event to a set of registered listeners.
 * It also implements {@link ChatServiceHandlers}, so listeners can be added and removed through it.
 * <p>
 * The implementation of this class itself does nothing but
 * forwarding invocations to the set of listeners.
 * Listeners are added to this set via {@link #addListener(MessageListener)}.
 * </p>
 */
public abstract class BroadcastListener implements MessageListener, ChatServiceHandlers {

    /**
     * Set of {@link MessageListener} that do the real handling of message service events. Those listeners
     * are added to this set to be notified of any events.
     */
    protected Set<MessageListener> listeners;

    /**
     * The set is created on the first add, so events arriving before any listener is added are
     * dropped. Being a HashSet, a listener added twice is held and notified once, and notification
     * order is not defined.
     */
    @Override
    public final void addListener(MessageListener listener) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(listener);

    }

    /**
     * Removing before any add, or removing a listener that was never added, does nothing.
     */
    @Override
    public final void removeListener(MessageListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Every event method is final and hands the same arguments to each registered listener in
     * turn. With no listeners it does nothing.
     */
    @Override
    public final void onMessageReceived(TypingIndicationItem item, UserUri from, UserUri to) {
        if (listeners != null) {
            // The loop walks the live HashSet, so a callback that adds or removes a listener makes
            // the iterator throw ConcurrentModificationException. An exception thrown by one
            // listener also stops delivery to the ones after it.
            for (MessageListener listener : listeners) {
                listener.onMessageReceived(item, from, to);
            }
        }
    }

    @Override
    public final void onMediaDownloaded(MessageRecord messageRecord, Uri url) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMediaDownloaded(messageRecord, url);
            }
        }
    }

    @Override
    public final void onMessageStatusChanged(MessageRecord messageRecord, MessageStatusInfo progress) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMessageStatusChanged(messageRecord, progress);
            }
        }
    }

    @Override
    public final void onMessageFailed(MessageRecord messageRecord, int errorCode, String errorMessage) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMessageFailed(messageRecord, errorCode, errorMessage);
            }
        }
    }

    @Override
    public final void onMessagesSent(List<ChatDeliveredReceipt> chatDeliveredReceiptList) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMessagesSent(chatDeliveredReceiptList);
            }
        }

    }

    @Override
    public final void onMessagesRead(List<ChatReadReceipt> chatReadReceiptList) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMessagesRead(chatReadReceiptList);
            }
        }

    }

    @Override
    public final void onMessageProgress(MessageRecord messageRecord, AddressType addressType) {
        if (listeners != null) {
            for (MessageListener listener : listeners) {
                listener.onMessageProgress(messageRecord, addressType);
            }
        }
    }

}
