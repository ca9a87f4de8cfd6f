package com.ixroto.kandy.api.services.b;

/** The user's credit: balance, entries, DID numbers and the DID data. */
public interface c {
    double a();
    java.util.ArrayList<a_2> b();
    java.util.ArrayList<String> c();
    org.json.JSONObject d();
}
