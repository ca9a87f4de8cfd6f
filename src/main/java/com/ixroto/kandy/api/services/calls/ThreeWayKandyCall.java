/*
 * KandyCall subtype adding two long-valued and two UserAddress-valued accessors.
 */
package com.ixroto.kandy.api.services.calls;

public interface ThreeWayKandyCall extends com.ixroto.kandy.api.services.calls.KandyCall {
    long C();
    long D();
    com.ixroto.kandy.api.services.calls.UserAddress E();
    com.ixroto.kandy.api.services.calls.UserAddress F();
}
