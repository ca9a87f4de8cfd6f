package com.ixroto.kandy.api.b;

public interface c {
    String a();
}
