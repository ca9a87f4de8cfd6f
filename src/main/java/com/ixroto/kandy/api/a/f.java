package com.ixroto.kandy.api.a;

public enum f {
    REGISTERED, UNREGISTERED, REGISTRATION_FAILED
}
