package com.ixroto.kandy.api.services.conference;

public enum e {
    DISABLE_VIDEO, ENABLE_VIDEO, HOLD, MUTE, NONE, REMOVE, UNHOLD, UNMUTE
}
