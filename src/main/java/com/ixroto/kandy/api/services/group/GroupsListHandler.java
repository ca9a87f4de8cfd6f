/*
 * Callback given a list of groups; GroupChatOperations.addCallback registers it.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

public abstract class GroupsListHandler extends EventHandler {
    public abstract void handleGroups(List<Group> groups);
}
