package com.ixroto.kandy.settings2;

/**
 * Reporting flags plus per-type thresholds. enabled, debug and verbose start false, and each
 * instance creates its own default AnalyticsReportingSettings with every type at VERBOSE.
 */
public final class ReportState {
    private boolean enabled;
    private boolean debug = false;
    private boolean verbose = false;
    private AnalyticsReportingSettings reportingSettings = new AnalyticsReportingSettings();

    /**
     * @param reportingSettings the reportingSettings to set
     */
    public final void setReportingSettings(AnalyticsReportingSettings reportingSettings) {
        // Stored by reference. Null is accepted and then returned by getReportingSettings.
        this.reportingSettings = reportingSettings;
    }

    /**
     * @param enabled the enabled to set
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @param debug the debug to set
     */
    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return the debug
     */
    public final boolean isDebug() {
        return debug;
    }

    /**
     * @return the reportingSettings
     */
    public final AnalyticsReportingSettings getReportingSettings() {
        return reportingSettings;
    }

    /**
     * @param verbose the verbose to set
     */
    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * @return the verbose
     */
    public final boolean isVerbose() {
        return verbose;
    }
}
