package com.talsatix.chat;

import com.talsatix.UserId;

/**
 * Interface to handle conversation states
 */
public interface ConversationStateListener {

    void onTypingStateChanged(UserId recipient, UserId sender, boolean typingState);
}
