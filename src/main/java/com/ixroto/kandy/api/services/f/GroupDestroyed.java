package com.ixroto.kandy.api.services.f;

/** A destroyed group (GroupChatEvent) as the app reads it. */
public interface GroupDestroyed extends GroupEventInfo {
}
