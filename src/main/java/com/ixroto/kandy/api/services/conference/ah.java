package com.ixroto.kandy.api.services.conference;

public abstract class ah {
    abstract void a(com.ixroto.kandy.api.services.h.c roomDetailes);
}
