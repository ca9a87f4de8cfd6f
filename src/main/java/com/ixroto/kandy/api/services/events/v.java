package com.ixroto.kandy.api.services.events;

public abstract class v {
    public abstract void a();
    public abstract void a(int responseCode, String err);
}
