package com.ixroto.kandy.api.services.conference;

public abstract class ah {
    public abstract void a(com.ixroto.kandy.api.services.h.c roomDetailes);
}
