package com.ixroto.kandy.api.services.addressbook;

public interface j {
    void a(java.util.List<b> contacts);
    void a(int i, String s);
}
