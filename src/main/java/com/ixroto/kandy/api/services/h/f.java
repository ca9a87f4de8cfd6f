package com.ixroto.kandy.api.services.h;

public enum f {
    NONE
}
