/*
 * Declares the history operations the app uses: setting the time from which all conversations are
 * pulled, pulling all conversations, pulling one user's conversation with or without a timestamp,
 * and a sync that runs a callback when its pull ends.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.events2.ConversationsPullCallback;
import com.ixroto.kandy.api.services.events2.ConversationPullCallback;

public interface SyncEvents {

    void setSyncTime(long syncTime);

    void pullAllConversations(ConversationsPullCallback handler);

    void pullConversationSince(UserId userId, long timeMillis, ConversationPullCallback handler);

    void pullConversation(UserId userId, ConversationPullCallback handler);

    void syncEvents(UserId userId, long timeMillis, Runnable done);
}
