package com.ixroto.kandy.api.services.calls;

public interface l {
    int a();
    String b();
}
