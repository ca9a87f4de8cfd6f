package com.ixroto.kandy.api.services.common;

public interface IncomingCall2 {
    String getDestination();
}
