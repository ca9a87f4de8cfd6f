package com.talsatix.chat;

import java.util.Set;

/**
 * Interface for messages handling
 */
public interface ChatEventListener {

    /**
     * overrided removeItem adapter
     * @param uuid id of message
     */
    void removeItem(String uuid);

    /**
     * overrided add items to adapter
     * @param ci ChatMessageItem
     */
    void addItem(String sender, ChatMessageItem ci);


    /**
     * Updates status in adapter
     * @param uuid unique id of message
     * @param receiverId id of receiver
     * @param status of message
     */
    void updateItemStatus(String uuid, Set<String> receiverId, int status);

}
