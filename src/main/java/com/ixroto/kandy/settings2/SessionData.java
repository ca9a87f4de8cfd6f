package com.ixroto.kandy.settings2;

import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.events.User;

import org.json.JSONObject;

/**
 * Holder of one session's account, service, configuration, media settings, report state and a raw
 * JSON object. Every field starts null, and the setters store references without copying or
 * checking.
 */
public final class SessionData {
    // SERVICE
    private User service;

    // ACCOUNT
    private Domain account;

    // SPIDER CONFIGURATION
    private SpidrConfigurationData config;

    // CALL / MEDIA SETTINGS
    private CallSettings media;

    /**
     * The raw JSON
     */
    private JSONObject json;

    /**
     * Report states
     */
    private ReportState state;

    /**
     * @return Kandy account domain object of the user
     */
    public final Domain getAccount() {
        return account;
    }

    /**
     * @param account the account to set
     */
    public final void setAccount(Domain account) {
        this.account = account;
    }

    /**
     * @param service the service to set
     */
    public final void setService(User service) {
        this.service = service;
    }

    /**
     * @param state the state to set
     */
    public final void setState(ReportState state) {
        this.state = state;
    }

    /**
     * @param media the media to set
     */
    public final void setMedia(CallSettings media) {
        this.media = media;
    }

    /**
     * @param config the config to set
     */
    public final void setConfig(SpidrConfigurationData config) {
        this.config = config;
    }

    /**
     * @param json the json to set
     */
    public final void setJson(JSONObject json) {
        // Stored as is. Later changes to the object show here, and nothing keeps it in step with
        // the typed fields.
        this.json = json;
    }

    /**
     * @return the service
     */
    public final User getService() {
        return service;
    }

    /**
     * @return the config
     */
    public final SpidrConfigurationData getConfig() {
        return config;
    }

    /**
     * @return the media
     */
    public final CallSettings getMedia() {
        return media;
    }

    /**
     * @return the json
     */
    public final JSONObject getJson() {
        return json;
    }

    /**
     * @return the state
     */
    public final ReportState getState() {
        return state;
    }
}
