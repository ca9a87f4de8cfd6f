package com.ixroto.kandy.api.services.group;

/** Result of a group request. */
public interface l {
    void a(i group);

    void a(int code, String err);
}
