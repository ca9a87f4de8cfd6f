package com.ixroto.kandy.settings2;

/**
 * Reporting flags plus per-type thresholds. The three flags start false, and each
 * instance creates its own default AnalyticsReportingSettings with every type at VERBOSE.
 */
public final class ReportState {
    private boolean wakeupDestinationBeforeCallEnabled;
    private boolean callTerminationPushEnabled = false;
    private boolean smsInviteEnabled = false;
    private AnalyticsReportingSettings reportingSettings = new AnalyticsReportingSettings();

    /**
     * @param reportingSettings the reportingSettings to set
     */
    public final void setReportingSettings(AnalyticsReportingSettings reportingSettings) {
        // Stored by reference. Null is accepted and then returned by getReportingSettings.
        this.reportingSettings = reportingSettings;
    }

    /**
     * @param wakeupDestinationBeforeCallEnabled the wakeupDestinationBeforeCallEnabled to set
     */
    public final void setWakeupDestinationBeforeCallEnabled(boolean wakeupDestinationBeforeCallEnabled) {
        this.wakeupDestinationBeforeCallEnabled = wakeupDestinationBeforeCallEnabled;
    }

    /**
     * @return the wakeupDestinationBeforeCallEnabled
     */
    public final boolean isWakeupDestinationBeforeCallEnabled() {
        return wakeupDestinationBeforeCallEnabled;
    }

    /**
     * @param callTerminationPushEnabled the callTerminationPushEnabled to set
     */
    public final void setCallTerminationPushEnabled(boolean callTerminationPushEnabled) {
        this.callTerminationPushEnabled = callTerminationPushEnabled;
    }

    /**
     * @return the callTerminationPushEnabled
     */
    public final boolean isCallTerminationPushEnabled() {
        return callTerminationPushEnabled;
    }

    /**
     * @return the reportingSettings
     */
    public final AnalyticsReportingSettings getReportingSettings() {
        return reportingSettings;
    }

    /**
     * @param smsInviteEnabled the smsInviteEnabled to set
     */
    public final void setSmsInviteEnabled(boolean smsInviteEnabled) {
        this.smsInviteEnabled = smsInviteEnabled;
    }

    /**
     * @return the smsInviteEnabled
     */
    public final boolean isSmsInviteEnabled() {
        return smsInviteEnabled;
    }
}
