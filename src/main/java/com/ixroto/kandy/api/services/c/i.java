package com.ixroto.kandy.api.services.c;

public interface i {
    String b();
}
