package com.ixroto.kandy.api.services.location;

public enum e {
    ACTIVE, BLOCKED, UNKNOWN, UPDATING
}
