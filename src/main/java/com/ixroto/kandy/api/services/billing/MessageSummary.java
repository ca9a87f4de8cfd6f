/*
 * A billing summary of cost, usage records, tags and JSON form. It implements the inherited a to d
 * by delegating to those getters.
 */
package com.ixroto.kandy.api.services.billing;

import java.util.ArrayList;

import org.json.JSONObject;

public interface MessageSummary extends com.ixroto.kandy.api.services.b.c {
    double getCost();
    ArrayList<UsageRecord> getRecords();
    ArrayList<String> getTags();

    JSONObject toJson();

    @Override
    default double a() {
        return getCost();
    }

    @Override
    default ArrayList<com.ixroto.kandy.api.services.b.a_2> b() {
        // An ArrayList of UsageRecord is not an ArrayList of its supertype a_2, so the records are
        // copied into a new list. A null list stays null.
        return getRecords() == null ? null : new ArrayList<com.ixroto.kandy.api.services.b.a_2>(getRecords());
    }

    @Override
    default ArrayList<String> c() {
        return getTags();
    }

    @Override
    default JSONObject d() {
        return toJson();
    }
}
