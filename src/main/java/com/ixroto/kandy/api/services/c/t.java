package com.ixroto.kandy.api.services.c;

public enum t {
    FILE
}
