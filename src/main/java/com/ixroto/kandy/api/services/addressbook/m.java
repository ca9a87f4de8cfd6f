package com.ixroto.kandy.api.services.addressbook;

public interface m {
    String b();
}
