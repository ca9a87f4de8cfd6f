package com.ixroto.kandy.api.services.c;

public interface s {
    void a(Object arg0, java.lang.String arg1, java.lang.String arg2);
}
