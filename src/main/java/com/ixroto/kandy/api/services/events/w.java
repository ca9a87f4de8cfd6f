package com.ixroto.kandy.api.services.events;

public abstract class w {
    public abstract void a(android.net.Uri uri);
    public abstract void a(com.ixroto.kandy.api.services.chats.m progress);
    public abstract void a(int responseCode, String err);
}
