/*
 * Holds the access token, domain, server configuration and a connection state for shared use; each
 * accessor stores or returns the value as given, with no checks or copies, and every field is null
 * until set.
 */
package com.ixroto.kandy.settings2;

/**
 * Configuration data.
 */
public final class SpidrConfigurationHolder {

    /**
     * Token you use to access the Kandy service.
     */
    private String accessToken;

    /**
     * Domain of the Kandy service.
     */
    private String domain;

    private SpidrConfigurationData configuration;

    private ReportState connectionState;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public SpidrConfigurationData getConfiguration() {
        return configuration;
    }

    /**
     * The instance is kept by reference, so later changes made through its setters are seen by any
     * caller of getConfiguration.
     */
    public void setConfiguration(SpidrConfigurationData configuration) {
        this.configuration = configuration;
    }

    public ReportState getConnectionState() {
    	return connectionState;
	}

	public void setConnectionState(ReportState connectionState) {
		this.connectionState = connectionState;
	}
}
