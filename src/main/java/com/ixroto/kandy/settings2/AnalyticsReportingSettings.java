/*
 * Decides whether an analytics report may be sent by comparing a threshold for each report type
 * with a fixed severity for each client action. Every threshold starts at VERBOSE. Thresholds can
 * be replaced through fromJson (keys chat, push, call and access) or setSeverities, and toJson
 * writes them back under the same keys. The action severities are set only in the constructor.
 * isReportAllowed rejects a report when either value is NONE or the action's severity number is
 * above the threshold's.
 */
package com.ixroto.kandy.settings2;

import java.util.Locale;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportType;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsReportingSettings implements JsonSerializable {

    /**
     * A lower number means more severe, and NONE (-1) disables reporting wherever it appears as a
     * threshold or as an action severity.
     */
    public enum Severity {
        /**
         * Initial min value of the enum
         */
        NONE(-1),
        /**
         * Severity.Assert
         */
        ASSERT(0),
        /**
         * Severity.Error
         */
        ERROR(1),
        /**
         * Severity.Warning
         */
        WARNING(2),
        /**
         * Severity.Information
         */
        INFO(3),
        /**
         * Severity.Debug
         */
        DEBUG(4),
        /**
         * Severity.Verbose
         */
        VERBOSE(5);
        /**
         * Internal value
         */
        int mValue;

        Severity(final int value) {
            mValue = value;
        }

        public static Severity fromValue(final int value) {
            // Linear search over the constants; any number without a match, such as 7, gives NONE.
            for (Severity k : values())
                if (k.value() == value)
                    return k;
            return NONE;
        }

        public static Severity valueFromString(String value) {
            Severity result;
            try {
                // The match is exact and case-sensitive, and an unknown or null name gives NONE
                // with a warning; fromJson upper-cases input first, so "debug" becomes DEBUG.
                result = valueOf(Severity.class, value);
            } catch (Exception e) {
                result = NONE;
                KandyLog.logWarn("KandyAnalyticsReportingSettings", "Severity set to: " + result.name() + " because of Exception: " + e.getMessage());
            }

            return result;
        }

        public final int value() {
            return mValue;
        }
    }

    /**
     * Indexed by ReportType.ordinal() and sized to the number of ReportType constants.
     */
    private Severity[] severities;

    // severity assigned to each client action
    private Severity[] eventSeverities;

    public AnalyticsReportingSettings() {
        initSeverities();

        // Indexed by ClientAction.ordinal(); an action without an assignment below stays null, and
        // isReportAllowed calls value() on it, so every new ClientAction constant needs a severity
        // here.
        eventSeverities = new Severity[ClientAction.values().length];

        // UNKNOWN is NONE, so it is rejected under every threshold.
        eventSeverities[ClientAction.UNKNOWN.ordinal()] = Severity.NONE;

        // info
        eventSeverities[ClientAction.INCOMING_CALL.ordinal()] = Severity.INFO;
        // INFO actions (3) pass when the type's threshold is INFO, DEBUG or VERBOSE.
        eventSeverities[ClientAction.ESTABLISH_AUDIO_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ESTABLISH_AUDIO_ONLY_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ESTABLISH_VIDEO_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ESTABLISH_CALL_FAIL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ESTABLISH_CALL_SUCCESS.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ACCEPT_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ACCEPT_CALL_FAIL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.ACCEPT_CALL_SUCCESS.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.REJECT_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.REJECT_CALL_SUCCESS.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.REJECT_CALL_FAIL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.IGNORE_CALL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.IGNORE_CALL_SUCCESS.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.IGNORE_CALL_FAIL.ordinal()] = Severity.INFO;
        eventSeverities[ClientAction.HANGUP_CALL.ordinal()] = Severity.INFO;

        // also init debug
        KandyLog.logDebug("KandyAnalyticsReportingSettings", "initDebug:  ");
        // DEBUG actions (4) pass only under a DEBUG or VERBOSE threshold.
        eventSeverities[ClientAction.OUTGOING_CALL_CREATE.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.OUTGOING_CALL_CREATED.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.OUTGOING_CALL_FAIL.ordinal()] = Severity.DEBUG;

        eventSeverities[ClientAction.UNHOLD_CALL.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.UNHOLD_CALL_SUCCESS.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.UNHOLD_CALL_FAIL.ordinal()] = Severity.DEBUG;

        eventSeverities[ClientAction.HOLD_CALL.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.HOLD_CALL_SUCCESS.ordinal()] = Severity.DEBUG;
        eventSeverities[ClientAction.HOLD_CALL_FAIL.ordinal()] = Severity.DEBUG;

        // also init verbose
        KandyLog.logDebug("KandyAnalyticsReportingSettings", "initVerbose:  ");
        // VERBOSE actions (5) pass only under a VERBOSE threshold, which is the default for every
        // type.
        eventSeverities[ClientAction.SEND_DTMF.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.START_VIDEO.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.START_VIDEO_SUCCESS.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.START_VIDEO_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.STOP_VIDEO.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.STOP_VIDEO_SUCCESS.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.STOP_VIDEO_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.CALL_STATE_CHANGED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.TRANSFER_CALL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.TRANSFER_CALL_SUCCESS.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.TRANSFER_CALL_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SDK_DETAILED_INFO.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.MEDIA_ATTRIBUTES_CHANGED.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.INCOMING_CALL_PUSH.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.ANSWERED_CALL_PUSH.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.MISSED_CALL_PUSH.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.INJECT_INCOMING_CALL.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.SPIDR_REGISTER_REQUEST.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_REGISTER_SUCCESS.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_REGISTER_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_REGISTERED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_DEREGISTERED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_CONNECTED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.SPIDR_DISCONNECTED.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.CALL_SEND_WAKEUP_MESSAGE.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.CALL_RECEIVE_WAKEUP_MESSAGE.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.KANDY_CONNECT_REQUEST.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.KANDY_DISCONNECT_REQUEST.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.KANDY_CONNECTED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.KANDY_DISCONNECTED.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.KANDY_CONNECTION_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.KANDY_INITIALIZE.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.MUTE.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.MUTE_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.MUTE_SUCCESS.ordinal()] = Severity.VERBOSE;

        eventSeverities[ClientAction.UNMUTE.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.UNMUTE_FAIL.ordinal()] = Severity.VERBOSE;
        eventSeverities[ClientAction.UNMUTE_SUCCESS.ordinal()] = Severity.VERBOSE;
    }

    public final boolean isReportAllowed(ReportType type, ClientAction action) {
        // check severities
        {
            // Example: a CALL threshold of INFO (3) rejects HOLD_CALL at DEBUG (4) because 3 < 4,
            // but allows HANGUP_CALL at INFO (3).
            int severity = severities[type.ordinal()].value();
            // A NONE threshold turns off the whole report type, whatever the action is.
            if (Severity.NONE.value() == severity) {
                KandyLog.logDebug("KandyAnalyticsReportingSettings", "isReportAllowed:  false, severity for " + type + " is " + Severity.NONE);
                return false;
            }

            int eventSeverity = eventSeverities[action.ordinal()].value();

            if (Severity.NONE.value() == eventSeverity) {
                KandyLog.logDebug("KandyAnalyticsReportingSettings", "isReportAllowed:  false, severity for " + action + " is " + Severity.NONE);
                return false;
            }

            if (severity < eventSeverity) {
                KandyLog.logDebug("KandyAnalyticsReportingSettings", "isReportEnabled: report disabled for severity:" + action);
                return false;
            }
            KandyLog.logDebug("KandyAnalyticsReportingSettings", "isReportEnabled: enabled for severity: " + action);
        }
        // if every thing is ok return true
        return true;
    }

    private void initSeverities() {
        // Default to Verbose Severity for all Report Types
        this.severities = new Severity[ReportType.values().length];
        // Every report type starts at VERBOSE, so all actions other than UNKNOWN pass until
        // fromJson or setSeverities lowers a threshold.
        for (int i = 0; i < this.severities.length; i++) {
            this.severities[i] = Severity.VERBOSE;
        }
    }

    @Override
    public final void fromJson(JSONObject json) {
        // With null input every threshold keeps its current value.
        if (null == json) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "initFromJson:  json is null will use default severitites");
            return;
        }

        // Get Severity from the Config JSON or Keep Default state in case its not defined
        try {
            // Each key is read on its own: a missing key throws a JSONException that is logged and
            // keeps that threshold, while an unrecognised name such as "warn" becomes NONE and
            // disables that type.
            Severity severityVal = Severity.valueFromString(json.getString("chat").toUpperCase(Locale.US));
            severities[ReportType.CHAT.ordinal()] = severityVal;
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "initFromJson: " + e.getMessage());
        }

        try {
            Severity severityVal = Severity.valueFromString(json.getString("push").toUpperCase(Locale.US));
            severities[ReportType.PUSH.ordinal()] = severityVal;
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "initFromJson: " + e.getMessage());
        }

        try {
            Severity severityVal = Severity.valueFromString(json.getString("call").toUpperCase(Locale.US));
            severities[ReportType.CALL.ordinal()] = severityVal;
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "initFromJson: " + e.getMessage());
        }

        try {
            // The "access" key controls the REGISTRATION report type.
            Severity severityVal = Severity.valueFromString(json.getString("access").toUpperCase(Locale.US));
            severities[ReportType.REGISTRATION.ordinal()] = severityVal;
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "initFromJson: " + e.getMessage());
        }
    }

    /**
     * @param severities the severities to set
     */
    public final void setSeverities(Severity[] severities) {
        // Elements are copied by ReportType ordinal, so the argument needs at least one entry per
        // ReportType, or an ArrayIndexOutOfBoundsException is thrown partway through the copy.
        for (ReportType type : ReportType.values()) {
            int i = type.ordinal();
            this.severities[i] = severities[i];
        }
    }

    /**
     * @return the severities
     */
    public final Severity[] getSeverities() {
        // This is the internal array itself, so writing to its elements changes the thresholds
        // used by isReportAllowed.
        return severities;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // The keys mirror fromJson, including "access" for REGISTRATION, so the output can be
            // read back by fromJson.
            json.put("chat", severities[ReportType.CHAT.ordinal()]);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "toJson: " + e.getMessage());
        }

        try {
            json.put("push", severities[ReportType.PUSH.ordinal()]);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "toJson: " + e.getMessage());
        }

        try {
            json.put("call", severities[ReportType.CALL.ordinal()]);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "toJson: " + e.getMessage());
        }

        try {
            json.put("access", severities[ReportType.REGISTRATION.ordinal()]);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyAnalyticsReportingSettings", "toJson: " + e.getMessage());
        }

        return json;
    }

}
