package com.ixroto.kandy.api.services.billing;

import java.util.ArrayList;

import org.json.JSONObject;

public interface MessageSummary {
    double getCost();
    ArrayList<UsageRecord> getRecords();
    ArrayList<String> getTags();

    /**
     * Serialized form of this summary as an org.json object.
     */
    JSONObject toJson();
}
