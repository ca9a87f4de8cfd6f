package com.ixroto.kandy.api.services.calls;

public enum q {
    CONTACT, GROUP
}
