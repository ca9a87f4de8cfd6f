package com.ixroto.kandy.api.services.events;

public abstract class w {
    abstract void a(android.net.Uri uri);
    abstract void a(com.ixroto.kandy.api.services.chats.m progress);
    abstract void a(int responseCode, String err);
}
