package com.ixroto.kandy.api.services.events;

public abstract class v {
    abstract void a();
    abstract void a(int responseCode, String err);
}
