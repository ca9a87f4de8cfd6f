package com.ixroto.mobile.api.utilities;

import java.io.File;

/** The Constants class contains the constants shared by the various classes of
 *  the API. */
public final class Constants {
    /** The private constructor to avoid new object creation. */
    private Constants() {

    }

    /** Represents list of supported Call Features */
    public enum SupportedCallFeatures {
        /**
         * Each constant carries the feature string that toString returns. That string differs from
         * name() in case and spelling, so EARLY_MEDIA prints "earlymedia" and RINGING_FEEDBACK
         * prints "RingingFeedback".
         */
        EARLY_MEDIA("earlymedia"),
        /**
         * The comma before the semicolon is legal Java and adds no constant.
         */
        RINGING_FEEDBACK("RingingFeedback"),;
        private String stringValue;
        SupportedCallFeatures(String strVal) {
            stringValue = strVal;
        }
        /**
         * Final, so a constant body cannot change the string callers rely on.
         */
        @Override
        public final String toString() {
            return stringValue;
        }
    }

    /**
     * Describes the values that depict the login state of the user.
     */
    public enum LoginType {
        /**
         * NORMAL login type will be used when performing normal SIP registration
         * with the platform.
         */
        NORMAL,
        /**
         * KANDY login type will be used when authenticating this device as a KANDY user
         * with the KANDY cloud.
         */
        KANDY,
        /**
         * REGULAR_ANONYMOUS login type will be used for authenticating the device as an
         * Anonymous user. Subsequent call calls are authorized as Anonymous calls.
         */
        REGULAR_ANONYMOUS,
        /**
         * TOKEN_BASED_ANONYMOUS login type will be used for authenticating the devices as an
         * Anonymous user. Subsequent call calls are authorized as Anonymous calls.
         */
        TOKEN_BASED_ANONYMOUS
    }

    /**
     * Describes the values that are used to specify the option/filter for user search.
     */
    public enum AddressBookSearchType {
        /**
         * The code for each option is a numeric string returned by getValue. toString still gives
         * the constant name, so SEARCHTYPE_NAME yields "3" from getValue but "SEARCHTYPE_NAME"
         * from toString.
         */
        SEARCHTYPE_FIRSTNAME("1"),
        SEARCHTYPE_LASTNAME("2"),
        SEARCHTYPE_NAME("3"),
        SEARCHTYPE_PHONENUMBER("4"),
        SEARCHTYPE_USERNAME("5");

        private final String value;

        /**
         * Enum constructors are implicitly private, so the modifier changes nothing.
         */
        private AddressBookSearchType(String value) {
            this.value = value;
        }

        /**
         * Gets the value related to the search option specified.
         * @return returns the search value.
         */
        public final String getValue() {
            return this.value;
        }
    }

    /**
     * This enumeration represents the different states of a call object.
     */
    public enum CallTypes {
        /**
         * Used in the call manager stack for the incoming call.
         */
        CALLTYPES_INCOMING,
        /**
         * Represents a missed call.
         */
        CALLTYPES_MISSED,
        /**
         * Used in the call manager stack for the outgoing calls.
         */
        CALLTYPES_OUTGOING
    }

    /**
     * This enum represents the different types of presence.
     */
    public enum PresenceStates {
        /**
         * Indicates that the app owner has come online.
         */
        CONNECTED("open", "unknown"),
        /**
         * Indicates that the app owner is away from the device since some time.
         */
        AWAY("open", "away"),
        /**
         * Indicates that the app owner has gone out to lunch.
         */
        OUT_TO_LUNCH("open", "lunch"),
        /**
         * Indicates that the app owner has gone on vacation. Presence is Online.
         */
        ON_VACATION_ONLINE("open", "vacation"),
        /**
         * Indicates that the app owner is busy but online.
         */
        BUSY_ONLINE("open", "busy"),
        /**
         * Indicates that the app owner is on the phone.
         */
        ON_THE_PHONE("open", "on_the_phone"),
        /**
         * Indicates that the user is currently unavailable to send and receive
         * incoming calls and messages.
         */
        UNAVAILABLE("closed", "unknown"),
        /**
         * Indicates that the app owner is busy, and presence is offline.
         */
        BUSY("closed", "busy"),
        /**
         * Indicates that the app owner is on vacation, and presence is offline.
         */
        ON_VACATION("closed", "vacation"),
        /**
         * Indicates that the app owner has gone out to lunch, and presence is offline.
         */
        OUT_TO_LUNCH_OFFLINE("closed", "lunch"),
        /**
         * Indicates that the app owner is on the phone, and presence is offline.
         */
        ON_THE_PHONE_OFFLINE("closed", "on_the_phone"),
        /**
         * Indicates that the app owner is away from the device since some time,
         * and presence is offline.
         */
        AWAY_OFFLINE("closed", "away");

        /** Presence status attribute to be set or unset. */
        private String status;
        /**
         * Presence activity attribute to be set or unset.
         */
        private String activity;
        /**
         * Presence note attribute to be set or unset. Used for arbitrary text.
         */
        private String note;

        /** This is the constructor of the PresenceStates class.
         * @param status presence status
         * @param activity presence activity
         */
        PresenceStates(String status, String activity) {
            // Each state is a pair of status ("open" or "closed") and activity. The same activity
            // occurs under both statuses, so BUSY_ONLINE is ("open", "busy") and BUSY is
            // ("closed", "busy"). Only the pair tells them apart.
            this.status = status;
            this.activity = activity;
        }

        /**
         * This method will return the presence activity.
         * @return String returns the presence activity.
         */
        public final String getActivity() {
            return this.activity;
        }

        /**
         * This method returns the user defined presence note attribute.
         * @return String returns the presence note.
         */
        public final String getNote() {
            // No constructor sets the note, so it stays null until setNote is called.
            return this.note;
        }

        /**
         * This method returns the current presence status.
         * @return String returns the presence status.
         */
        public final String getStatus() {
            return this.status;
        }

        /**
         * This method sets the user defined presence note attribute.
         * @param note the presence note.
         */
        public final void setNote(String note) {
            // An enum constant is one shared instance per process, so a note set here is seen by
            // every holder of that constant until it is set again.
            this.note = note;
        }
    }

    /**
     * Describes the values that are used for specifying the type of event in mobile SDK.
     */
    public enum SDKEvents {
        /**
         * Event that needs to be used when application is going to background.
         */
        EVENT_BACKGROUND,
        /**
         * Event that needs to be used when application is coming to foreground.
         */
        EVENT_FOREGROUND,
        /**
         * Event that needs to be used when application wants to release the camera.
         */
        EVENT_RELEASE_CAMERA
    }

    /**
     * This class contains the list of error codes used internally across
     * the mobile framework.
     */
    public static class ErrorCodes {
        /**
         * Represents the authentication failure.
         */
        public static final int AUTHENTICATION_FAILURE = 4001;
        /**
         * Represents the authorization failure.
         */
        public static final int AUTHORIZATION_FAILURE = 4002;
        /**
         * Bad request failure error code.
         */
        public static final int BAD_REQUEST_FAILURE = 4003;
        /**
         * Represents the internal server error code.
         */
        public static final int INTERNAL_SERVER_FAILURE = 4004;
        /**
         * Error code representing not allowed method failure.
         */
        public static final int NOT_ALLOWED_METHOD_FAILURE = 4005;
        /**
         * Validity failure.
         */
        public static final int VALIDITY_FAILURE = 4006;
        /**
         * System failure.
         */
        public static final int SYSTEM_FAILURE = 4007;
        /**
         * Process failure.
         */
        public static final int PROCESS_FAILURE = 4008;
        /**
         * Security failure.
         */
        public static final int SECURITY_FAILURE = 4009;
        /**
         * Parsing error while processing the REST response.
         */
        public static final int MESSAGE_PARSE_FAILURE = 4010;
        /**
         * Internal Null object error happens when a method accesses
         * the object which is not assigned.
         */
        public static final int NULL_POINTER_FAILURE = 4011;
        /**
         * Connection failure.
         */
        public static final int NETWORK_FAILURE = 4012;
        /**
         * Error code representing WebRTC related failure.
         */
        public static final int WEBRTC_FAILURE = 4013;
        /**
         * Error code representing remote server failure.
         */
        public static final int REMOTE_SERVER_BUSY = 4014;
        /**
         * Error code representing session failure.
         */
        public static final int SESSION_FAILED = 4015;
        /**
         * Error code representing invalid state.
         */
        public static final int INVALID_STATE = 4016;
        /**Error code representing a non-functional audio router*/
        public static final int AUDIO_ROUTER_NOT_FUNCTIONAL = 4020;
        /**Error code representing audio router error*/
        public static final int AUDIO_ROUTER_ERROR = 4017;
        /**Error code representing web socket time out error*/
        public static final int WEBSOCKET_TIMEOUT = 4018;
        /**Error code representing http service error for get and post operations*/
        public static final int HTTP_ERROR=4019;

        /**
         * This code is outside the 4001 to 4020 range used above, so a check by range will not
         * catch it.
         */
        public static final int ERROR_LOCAL_OFFER_IN_PROGRESS = 10;

        /**
         * The value equals the SIP response code 491, Request Pending, and is also outside the
         * 40xx range.
         */
        public static final int REQUEST_PENDING = 491;
    }

    /**
     * This class represents class to hold the certificate values.
     */
    public static class CertificateValues {
        /**
         * It holds the key store file object value.
         */
        public File KEY_STORE_FILE;
        /**
         * It holds the store password value.
         */
        public String STORE_PASSWORD;
        /**
         * It represents the store type.
         */
       public String STORE_TYPE;
        /**
         * It holds the key password value.
         */
       public String KEY_PASSWORD;
    }

    /**
     * Describes the values used for configuring the notification of receiving events between
     * web socket and long polling.
     */
    public enum NotificationType {
        /** Web socket. */
        WebSocket,
        /** Long Polling. */
        LongPolling
    }

    /** Represents list of services that can be subscribed */
    public enum SubscribeServices {
        /**
         * toString returns the service string, not the constant name. For example, Call prints
         * "call" and CallMe prints "callMe".
         */
        IM("IM"),
        Presence("Presence"),
        Call("call"),
        /**
         * The comma before the semicolon is legal Java and adds no constant.
         */
        CallMe("callMe"),;
        private String stringValue;
        SubscribeServices(String stringValue) {
            this.stringValue = stringValue;
        }
        @Override
        public final String toString() {
            return stringValue;
        }
    }

    /**
     * Describes the values for the log level.
     */
    public enum LogLevel {
        /** Provides the error logs. */
        ERROR,
        /** Provides the warning logs. */
        WARNING,
        /** Provides the info logs. */
        INFO,
        /** Provides the trace logs. */
        TRACE,
        /** Provides the trace logs with WebRTC logs. */
        TRACE_WEBRTC
    }

    /**
     * Describes the values which are used for the option in get change listener for
     * call observable type.
     */
    public enum ChangeListenerKey {
        /** Used for getting the caller address. */
        CALLER_ADDRESS("callerAddress"),
        /** Used for getting the callee address. */
        CALLEE_ADDRESS("calleeAddress");

        /**
         * toString returns the camel-case key, so CALLER_ADDRESS prints "callerAddress". Use
         * toString, not name(), where the key string is needed.
         */
        private String stringValue;
        ChangeListenerKey(String stringValue) {
            this.stringValue = stringValue;
        }
        @Override
        public final String toString() {
            return stringValue;
        }
    }
}
