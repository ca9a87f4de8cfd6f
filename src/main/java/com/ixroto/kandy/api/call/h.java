package com.ixroto.kandy.api.call;

public abstract class h {
    public void a(com.ixroto.kandy.api.call.c accountInfo) {
    }

    public void a(com.ixroto.kandy.api.b.c result) {
    }

    public void a(int code, String message) {
    }
}
