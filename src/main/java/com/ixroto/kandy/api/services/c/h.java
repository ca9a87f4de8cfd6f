package com.ixroto.kandy.api.services.c;

public interface h {
    String h();
}
