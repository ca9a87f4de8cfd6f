package com.ixroto.kandy.api.services.d;

public interface r {
    com.ixroto.kandy.api.services.calls.p j();
}
