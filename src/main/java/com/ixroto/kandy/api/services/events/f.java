package com.ixroto.kandy.api.services.events;

public interface f {
    String c();
    String f();
    String g();
    String h();
}
