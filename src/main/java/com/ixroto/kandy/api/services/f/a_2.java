package com.ixroto.kandy.api.services.f;

/** A destroyed group (GroupChatEvent) as the app reads it. */
public interface a_2 extends c {
}
