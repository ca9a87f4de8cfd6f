package com.ixroto.kandy.api.services.f;

public interface j {
    String a();
    String c();
}
