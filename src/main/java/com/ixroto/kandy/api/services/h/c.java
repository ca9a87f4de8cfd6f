package com.ixroto.kandy.api.services.h;

public interface c {
    boolean b();
    java.util.List<String> c();
}
