package com.ixroto.kandy.api.services.conference;

public enum t {
    INCOMING, NONE
}
