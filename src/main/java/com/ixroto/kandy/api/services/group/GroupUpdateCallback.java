package com.ixroto.kandy.api.services.group;

/** A group update result as the app takes it. */
public abstract class GroupUpdateCallback extends GroupUpdateHandler {
    public abstract void a(GroupInfo group);

    public abstract void a(int code, String err);

    @Override
    public void handleGroupUpdate(Group group) {
        a(group);
    }

    @Override
    public void handleEvent(int code, String err) {
        a(code, err);
    }
}
