package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

/**
 * Update event carrying the changed group media item and the updater besides
 * getGroupId().
 */
public interface GroupUpdatedEvent extends GroupParticipantEvent, com.ixroto.kandy.api.services.f.GroupUpdated {
    GroupMediaItem getGroup();

    UserUri getUpdater();
}
