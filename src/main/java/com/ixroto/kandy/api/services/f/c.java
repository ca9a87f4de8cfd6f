package com.ixroto.kandy.api.services.f;

public interface c {
    boolean e();
    String h();
}
