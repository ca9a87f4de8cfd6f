package com.ixroto.kandy.api.services.h;

public enum e {
    MUTE, ROTATE_LANDSCAPE, ROTATE_PORTRAIT, UNMUTE
}
