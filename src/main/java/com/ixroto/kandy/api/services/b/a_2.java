package com.ixroto.kandy.api.services.b;

/** A credit entry: its expiry date and amount. */
public interface a_2 {
    java.util.Date a();
    double b();
}
