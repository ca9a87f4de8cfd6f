package com.ixroto.kandy.api.services.f;

public interface a_2 {
    boolean e();
    boolean h();
}
