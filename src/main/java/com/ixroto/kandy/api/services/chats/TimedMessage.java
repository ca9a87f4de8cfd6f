package com.ixroto.kandy.api.services.chats;

public interface TimedMessage extends ImageMessage, com.ixroto.kandy.api.services.c.TimedContent {
    long getDuration();
    /**
     * The duration can be changed, so it may be set after the message is built.
     */
    void setDuration(long duration);
}
