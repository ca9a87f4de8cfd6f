/*
 * User details, read through four String accessors named c, f, g and h.
 */
package com.ixroto.kandy.api.services.events;

public interface UserDetails {
    String c();
    String f();
    String g();
    String h();
}
