/*
 * Interface with two accessors, one returning an int and one a String.
 */
package com.ixroto.kandy.api.services.calls;

public interface TerminationReason {
    int a();
    String b();
}
