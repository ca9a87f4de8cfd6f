package com.ixroto.kandy.api.services.c;

public interface e {
    String b();
}
