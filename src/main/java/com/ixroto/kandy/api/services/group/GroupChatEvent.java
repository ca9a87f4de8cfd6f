/*
 * Group-destroyed event type that combines GroupParticipantEvent with GroupDestroyed;
 * onGroupDestroyed receives it.
 */
package com.ixroto.kandy.api.services.group;

public interface GroupChatEvent extends GroupParticipantEvent, com.ixroto.kandy.api.services.f.GroupDestroyed {
}
