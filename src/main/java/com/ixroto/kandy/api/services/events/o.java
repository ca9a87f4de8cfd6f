package com.ixroto.kandy.api.services.events;

public abstract class o {
    public abstract void a(com.ixroto.kandy.api.services.chats.m message);
    public abstract void a(com.ixroto.kandy.api.services.group.i group);
    public abstract void a(int responseCode, String err);
}
