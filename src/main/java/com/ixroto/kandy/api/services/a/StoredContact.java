package com.ixroto.kandy.api.services.a;

/** A stored personal contact as the app reads it (ContactDetails). */
public interface StoredContact {
    /** The contact id. */
    String d();
}
