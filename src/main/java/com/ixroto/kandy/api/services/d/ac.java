package com.ixroto.kandy.api.services.d;

public interface ac {
    int h();
    int i();
}
