package com.ixroto.kandy.api.services.c;

public interface m {
    String a();
}
