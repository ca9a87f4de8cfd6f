package com.ixroto.kandy.api.services.events;

public abstract class o {
    abstract void a(com.ixroto.kandy.api.services.chats.m message);
    abstract void a(com.ixroto.kandy.api.services.group.i group);
    abstract void a(int responseCode, String err);
}
