package com.ixroto.kandy.api.call;

public enum g {
    SMS, CALL, EMAIL
}
