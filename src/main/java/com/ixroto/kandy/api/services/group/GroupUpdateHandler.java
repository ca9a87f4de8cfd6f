/*
 * Callback given the Group after an operation in GroupChatOperations.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class GroupUpdateHandler extends EventHandler {
    public abstract void handleGroupUpdate(Group group);
}
