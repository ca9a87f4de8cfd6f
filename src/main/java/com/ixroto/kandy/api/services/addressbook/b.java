package com.ixroto.kandy.api.services.addressbook;

public interface b {
    boolean a();
    String b();
    String c();
}
