package com.ixroto.kandy.api.services.f;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupMediaItem;

/** A group update (GroupUpdatedEvent) as the app reads it. */
public interface GroupUpdated extends GroupEventInfo {
    GroupMediaItem getGroup();

    UserUri getUpdater();

    /** What changed. */
    default GroupChange i() {
        return getGroup();
    }

    /** Who changed it. */
    default com.ixroto.kandy.api.services.calls.UserAddress j() {
        return ApiAdapters.record(getUpdater());
    }
}
