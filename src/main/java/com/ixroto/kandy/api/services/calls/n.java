package com.ixroto.kandy.api.services.calls;

public enum n {
    AUDIO, VIDEO
}
