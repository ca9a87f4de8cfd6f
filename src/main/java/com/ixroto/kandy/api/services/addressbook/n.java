package com.ixroto.kandy.api.services.addressbook;

public interface n {
    void a(java.util.List<c> allContacts);
    void a(int i, String s);
}
