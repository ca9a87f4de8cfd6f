package com.ixroto.kandy.api.services.e;

public enum l {
    IDLE, TYPING
}
