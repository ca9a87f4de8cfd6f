package com.ixroto.kandy.api.services.j;

/** Result of the web profiles request. */
public interface e {
    void a(java.util.ArrayList<a_2> webProfiles);

    void a(int responseCode, String err);
}
