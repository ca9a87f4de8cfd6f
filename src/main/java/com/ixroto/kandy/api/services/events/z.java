/*
 * Interface z takes an access token through a and strings through f and g, and returns strings
 * from d, e, i, j and k.
 */
package com.ixroto.kandy.api.services.events;

public interface z {
    void a(String accessToken);
    String d();
    String e();
    void f(String value);
    void g(String value);
    String i();
    String j();
    String k();
}
