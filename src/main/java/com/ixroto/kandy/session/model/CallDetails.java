/*
 * Billing summary for one call, filled through setters and read through MessageSummary. getCost
 * returns the stored duration, getRecords the participant usage records, getTags the codec list
 * and toJson the metadata object as stored.
 */
package com.ixroto.kandy.session.model;

import com.ixroto.kandy.api.services.billing.MessageSummary;
import com.ixroto.kandy.api.services.billing.UsageRecord;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CallDetails implements MessageSummary {
    private double duration;
    private String remoteUri;
    private ArrayList<String> codecs;
    private JSONObject metadata;
    private ArrayList<UsageRecord> participants;

    @Override
    public final double getCost() {
        return this.duration;
    }

    @Override
    public final ArrayList<UsageRecord> getRecords() {
        return this.participants;
    }

    @Override
    public final ArrayList<String> getTags() {
        return this.codecs;
    }

    @Override
    public final JSONObject toJson() {
        return this.metadata;
    }

    public final void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getTags; the
     * participants and metadata setters behave the same way.
     */
    public final void setCodecs(ArrayList<String> codecs) {
        this.codecs = codecs;
    }

    public final void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public final void setParticipants(ArrayList<UsageRecord> participants) {
        this.participants = participants;
    }

    public final void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }
}
