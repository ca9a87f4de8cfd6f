package com.ixroto.kandy.api.services.j;

public interface g {
    String e();
}
