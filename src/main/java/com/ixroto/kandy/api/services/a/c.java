package com.ixroto.kandy.api.services.a;

/** A stored personal contact as the app reads it (ContactDetails). */
public interface c {
    /** The contact id. */
    String d();
}
