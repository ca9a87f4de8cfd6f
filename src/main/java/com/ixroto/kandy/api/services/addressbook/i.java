package com.ixroto.kandy.api.services.addressbook;

public enum i {
    MOBILE
}
