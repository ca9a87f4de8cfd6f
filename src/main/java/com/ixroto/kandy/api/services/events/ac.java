package com.ixroto.kandy.api.services.events;

public interface ac {
    int h();
    int i();
}
