package com.ixroto.kandy.api.services.addressbook;

public interface c {
    String b();
    String c();
    String d();
    boolean e();
}
