package com.ixroto.kandy.api.services.c;

public interface n {
    String b();
}
