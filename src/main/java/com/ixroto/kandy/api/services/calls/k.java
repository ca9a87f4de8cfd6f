package com.ixroto.kandy.api.services.calls;

public enum k {
    INITIAL, RINGING, DIALING, ANSWERING, TALKING, ON_HOLD, ON_DOUBLE_HOLD, REMOTELY_HELD, TERMINATED
}
