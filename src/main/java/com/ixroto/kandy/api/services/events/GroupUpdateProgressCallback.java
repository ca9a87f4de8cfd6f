package com.ixroto.kandy.api.services.events;

/** A group update with upload progress as the app takes it (CallEventListener). */
public abstract class GroupUpdateProgressCallback extends CallEventListener {
    /** The progress, handed on as MessageStatusInfo's other name. */
    public void a(com.ixroto.kandy.api.services.chats.MessageProgress message) {
        a((com.ixroto.kandy.api.services.c.TransferProgress) message);
    }

    /** The progress; a listener that does not follow it leaves this as is. */
    public void a(com.ixroto.kandy.api.services.c.TransferProgress progress) {
    }

    public abstract void a(com.ixroto.kandy.api.services.group.GroupInfo group);

    public abstract void a(int responseCode, String err);

    @Override
    public void handleEvent(com.ixroto.kandy.api.services.chats.MessageStatusInfo info) {
        a((com.ixroto.kandy.api.services.chats.MessageProgress) info);
    }

    @Override
    public void handleGroupUpdate(com.ixroto.kandy.api.services.group.Group group) {
        a(group);
    }

    @Override
    public void handleEvent(int code, String err) {
        a(code, err);
    }
}
