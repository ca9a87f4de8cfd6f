package com.ixroto.kandy.api.services.b;

public interface a_2 {
    String a();
    String b();
}
