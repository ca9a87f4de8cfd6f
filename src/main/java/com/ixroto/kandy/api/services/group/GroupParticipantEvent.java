package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;

/**
 * Outgoing message that also names the group it belongs to.
 */
public interface GroupParticipantEvent extends OutgoingMessage, com.ixroto.kandy.api.services.f.GroupEventInfo {
    UserUri getGroupId();
}
