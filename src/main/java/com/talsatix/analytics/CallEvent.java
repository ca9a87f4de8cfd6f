/*
 * Defines a fixed set of analytics events, each carrying a human-readable label that toString
 * returns in place of the constant name. Constants are grouped by comments into call, chat, SMS,
 * connection, UI, media, video room, registration flow, tab and push events. Some labels, mostly
 * in the call-and-chat and location groups, are short phrases that begin or end with a space. The
 * constructor sets the label once and toString is its only reader, so the text a caller gets is
 * exactly the quoted string.
 */
package com.talsatix.analytics;

/**
 * Declaration order fixes ordinal() and the order of values(); inserting a constant before others
 * renumbers every later one.
 */
public enum CallEvent {

    // call events
    INCOMING_CALL("Incoming call"),
    /**
     * Names and labels are separate: valueOf expects the name, such as INCOMING_CALL, while
     * toString gives the label, such as Incoming call, so a label passed to valueOf is rejected.
     */
    ESTABLISH_AUDIO_CALL("Establish audio call"),
    ESTABLISH_AUDIO_ONLY_CALL("Establish audio only call"),
    ESTABLISH_VIDEO_CALL("Establish video call"),
    /**
     * Most actions come as a set of the action plus its _SUCCESS and _FAIL outcomes; IGNORE_CALL,
     * HANGUP_CALL and SEND_DTMF have no outcome constants here.
     */
    ESTABLISH_CALL_SUCCESS("Establish call success"),
    ESTABLISH_CALL_FAIL("Establish call fail"),
    ACCEPT_CALL("Accept call"),
    ACCEPT_CALL_SUCCESS("Accept call success"),
    ACCEPT_CALL_FAIL("Accept call fail"),
    IGNORE_CALL("Ignore call"),
    CALL_STATE_CHANGED("Call state changed"),
    REJECT_CALL("Reject call"),
    REJECT_CALL_SUCCESS("Reject call success"),
    REJECT_CALL_FAIL("Reject call fail"),
    HANGUP_CALL("Hangup call"),
    HOLD_CALL("Hold call"),
    HOLD_CALL_FAIL("Hold call fail"),
    HOLD_CALL_SUCCESS("Hold call success"),
    UNHOLD_CALL("Unhold call"),
    UNHOLD_CALL_FAIL("Unhold call fail"),
    UNHOLD_CALL_SUCCESS("Unhold call success"),
    SEND_DTMF("Send dtmf"),
    START_VIDEO("Start video"),
    START_VIDEO_SUCCESS("Start video success"),
    START_VIDEO_FAIL("Start video fail"),
    STOP_VIDEO("Stop video"),
    STOP_VIDEO_SUCCESS("Stop video success"),
    STOP_VIDEO_FAIL("Stop video fail"),
    MUTE("Mute"),
    MUTE_FAIL("mute fail"),
    MUTE_SUCCESS("Mute success"),
    UNMUTE("Unmute"),
    UNMUTE_FAIL("Unmute fail"),
    UNMUTE_SUCCESS("Unmute success"),

    // chat events
    SEND_CHAT("Send chat"),
    SEND_CHAT_SUCCESS("Send chat success"),
    SEND_CHAT_FAIL("Send chat fail"),
    ON_CHAT_RECEIVED("On chat received"),
    ON_CHAT_DELIVERED("On chat delivered"),

    // sms events
    SEND_SMS("Send sms"),
    SEND_SMS_SUCCESS("Send sms success"),
    SEND_SMS_FAIL("Send sms fail"),
    ON_SMS_RECEIVED("On sms received"),

    // connection events
    CONNECTION_ERROR_TO_MINISERVER("Connection error to miniserver"),
    CONNECTED_TO_MINISERVER_SOCKET("Connection to MiniServer succeeded"),
    NETWORK_CONNECTED("Network connected"),
    DUPLICATE_LOGIN("Duplicate login"),
    ON_LOW_MEMORY("Low memory +device details"),
    REGISTRATION_DURATION("Registration duration"),
    LOGIN_DURATION("Login duration"),
    REG_LOGIN_DURATION("Registration+Login duration"),
    VERSION_UPGRADE("Version upgrade"),
    ENCRYPTION_FAILED("Encryption failed"),
    DECRYPTION_FAILED("Decryption failed"),
    DECRYPTION_RETRIES("Decryption retries"),
    CLEARTEXT_PASSWORD("Cleartext password"),
    REMOTE_CONF_SERVER_RESPONSE("Remote configuration server response"),
    REMOTE_CONF_UPGRADE("Remote configuration upgrade"),
    DEVICE_CONF_LOADED("Device configuration loaded"),
    ADDRESS_BOOK_SENT("Address book sent"),

    // UI click events
    MENU_CLICK("Menu click"),
    SETTINGS_CLICK("Settings click"),
    SETTINGS_CHANGED_CHECKED("Settings Checked"),
    SETTINGS_CHANGED_UNCHCKED("Settings Un-checked"),

    CONFIRMED_EXIT("Exit Application"),

    CONFIRMED_DEACTIVATE("Deactivate"),

    FRINGOUT_BUTTON_CLICKED("ZelvoOut Button Clicked"),

    GENERIC_BUTTON_CLICKED("Button Clicked"),

    REDIAL_UI_SHOWN("Redial screen"),

    APP_STATE("App state"),
    CONNECTIVITY_DETECTION_ERROR("Failed to detect connectivity"),
    BROKER_OVERCOME_NO_CONNECTION("Broker worked with no connectivity"),
    NO_PREVIEW_RESOLUTION_FOUND("No preview resolution worked"),
    FAILED_TO_CONNECT_TO_CAMERA("Failed to connect to camera"),
    FAILED_TO_GET_CAMERA_INSTANCE("Failed to get camera instance"),
    START_PREVIEW_FAILED("StartPreview failed"),
    FAILED_TO_INITIALIZE_AUDIO_RECORD("Failed to initialize audio record"),
    FAILED_TO_CREATE_TONE_GENERATOR("Failed to create Tone generator"),
    CONNECTION_ERRORS("Connection errors New"),
    ERROR_SYNC_ADDRESSBOOK("Error syncing address book"),
    REMOTE_CONF_ERROR("Remote configuration error"),
    HANDSHAKE_BLOCKED_ERROR("Handshake blocked"),
    CPU_TEST_FAILED("CPU Test Failed"),
    CONTACTS_CURSOR_IS_NULL("contacts cursor is null"),
    FAILED_TO_CREATE_OPENGL_RENDERER("Failed to create OpenGL renderer"),
    FAILED_TO_OPEN_DB("Failed to open db"),
    WRONG_DID("Wrong DID"),

    // Video and audio
    FINAL_OUTGOING_BITRATE("Final video bitrate"),
    AUDIO_AGC_MAXGAIN_RANGE_MIN("Audio AGC MaxGain Min. +100"),
    AUDIO_AGC_MAXGAIN_RANGE_MAX("Audio AGC MaxGain Max. +100"),
    AUDIO_AGC_LEVEL_RANGE_MIN("Audio AGC Level Min."),
    AUDIO_AGC_LEVEL_RANGE_MAX("Audio AGC Level Max."),
    AUDIO_PERFORMANCE_ALERTS("Audio Performance Alerts"),
    AUDIO_PERFORMANCE_ALERTS_PER_HOUR("Audio Performance Alerts Per Hour"),
    AUDIO_PERFORMANCE_RECOVERED("Audio Performance Recovered"),
    AUDIO_PERFORMANCE_MAX_DELAY_MS("Audio Performance Max Delay"),
    AUDIO_PERFORMANCE_AVG_DELAY_MS("Audio Performance Avg. Delay"),
    AUDIO_PLAYBACK_QUEUE_DROPS("Audio Playback Queue Drops"),
    AUDIO_PLAYBACK_QUEUE_AVG_SIZE("Audio Playback Queue Average Size"),
    AUDIO_RESAMPLER_DISABLED_FOR_AUDIO("Resampler Disabled For Audio Calls"),
    AUDIO_RESAMPLER_DISABLED_FOR_VIDEO("Resampler Disabled For Video Calls"),
    AUDIO_RESAMPLER_DISABLED_FOR_CALL("Resampler Disabled For Calls"),
    VIDEO_FPS_DEVICE_OVERLOADED("Device Overloaded"),
    CPU_TEST_INDEX_CODEC("CPU Test - Codec Index"),
    CPU_TEST_INDEX_LINPACK("CPU Test - Linpack Index"),
    CPU_TEST_INDEX("CPU Test Index"),
    VIDEO_CALL_10FPS("Video call 10fps"),
    VIDEO_CALL_15FPS("Video call 15fps"),
    /**
     * By label this pairs with VIDEO_CALL_10FPS, and VIDEO_CALL_15FPS_AVERAGE_FPS pairs with
     * VIDEO_CALL_15FPS.
     */
    VIDEO_CALL_AVERAGE_FPS("Video call 10fps average outgoing FPS"),
    VIDEO_CALL_15FPS_AVERAGE_FPS("Video call 15fps average outgoing FPS"),

    // video rooms events
    CLOSE_VIDEO_ROOM("Close video room"),
    JOIN_VIDEO_ROOM("Join video room"),
    CREATE_VIDEO_ROOM("Create video room"),
    GO_TO_CREATE_VIDEO_ROOM("Go to create video room"),

    // dial events
    DIAL_FRINGOUT("Dial zelvoout"),

    // openGl events
    OPENGL_VIDEO_RENDERER_ERROR("OPENGL_VIDEO_RENDERER_ERROR"),

    // Call + chat events
    CALL_HANGUP_PREFIX("Call Hangup"),
    /**
     * These labels keep their spaces: toString returns them unchanged, so CALL_INCOMING yields
     * nine characters, incoming followed by one space, and trimming a label changes any text built
     * from it.
     */
    CALL_INCOMING("incoming "),
    CALL_OUTGOING("outgoing "),
    CALL_FRINGOUT("zelvoout"),
    CALL_FRINGIN("zelvoin"),
    CALL_FRING_CALL("zelvo call"),
    CHAT_ACK_ARRIVED_PREFIX("Chat Ack Arrived"),
    CHAT_SMS("SMS"),
    CHAT_FRING("zelvo chat"),

    // reconnect reasons
    RECONNECT_REASON_NONE("None"),
    RECONNECT_SYNC_AB("sync Address Book"),
    RECONNECT_REASON_DIAGNOSTIC("diagnostic"),
    RECONNECT_REASON_UPDATE_PROFILE("update Profile"),
    RECONNECT_REASON_CUSTOM_ACCOUNT_REGISTER("custom Account Register"),
    RECONNECT_REASON_CUSTOM_ACCOUNT_UNREGISTER("custom Account Unregister"),
    RECONNECT_REASON_FRING_AUDIO_CALL("zelvo Audio Call"),
    RECONNECT_REASON_FRING_VIDEO_CALL("zelvo Video Call"),
    RECONNECT_REASON_FRING_GROUP_CALL("zelvoGroupCall"),
    RECONNECT_REASON_SIP_CALL("sip Call"),
    RECONNECT_REASON_FRING_IN_CALL("zelvo In Call"),
    /**
     * Same label as CHAT_SMS, so toString cannot tell the two apart; name(), ordinal() and ==
     * still can.
     */
    RECONNECT_REASON_SMS("SMS"),
    RECONNECT_REASON_FRING_TEXT("zelvo text"),
    RECONNECT_REASON_CALL_TEST("call Test"),
    RECONNECT_REASON_TEXT_TEST("text Test"),
    RECONNECT_REASON_INVITE("invite"),
    RECONNECT_REASON_BLOCK("block"),
    RECONNECT_REASON_UPDATE_SHARED_AB("update shared address book"),

    // call and chat location
    FRING_CALL_LOCATION("ip call location "),
    CAHT_LOCATION("ip chat location "),
    /**
     * This and TO_LOCATION both start with a space and end with a colon and a space.
     */
    FROM_LOCATION(" from location: "),
    TO_LOCATION(" to location: "),
    MINI_SERVER_CONNECTION_SUCCEDED(" MiniServer Connection Succeeded"),
    /**
     * Its space is at the end, while MINI_SERVER_CONNECTION_SUCCEDED has its space at the start.
     */
    MINI_SERVER_CONNECTION_FAILED("MiniServer Connection Failed "),

    // first launch and registration flow
    DOWNLOAD("Download"),
    FIRST_TIME_LAUNCH("First Time Launch"),
    VIEW_FIRST_SCREEN("View First Screen"),
    TAP_ON_CONTINUE("Tap on Continue"),
    TAP_ON_PRIVACY_POLICY("Tap on Privacy Policy"),
    VIEW_TERMS_AND_SERVICE("View T&C"),
    TAP_ON_ACCEPT("Tap on Accept"),
    TAP_ON_CANCEL("Tap on Cancel"),
    VIEW_REGISTRATION_SCREEN("View Registration Screen"),
    SELECT_COUNTRY("Selected Country"),
    SUBMITTED_NUMBER("Submitted Number"),
    RECEIVED_NOT_SUPPORTED_COUNTRY("Received Not Supported Country"),
    RECEIVED_INVALID_NUMBER("Received Invalid Number"),
    RESUBMITTED_VALID_NUMBER("Resubmitted Valid Number"),
    RESELECT_COUNTRY("Re-Selected Country"),
    VIEW_SUBMIT_CODE_SCREEN("View Submit Code Screen"),
    SUBMIT_INVALID_CODE("Submit Invalid Code"),
    SUBMIT_VALID_CODE("Submit Valid Code"),
    VIEW_NO_CODE_SCREEN("View No Code Screen"),
    SUBMIT_TOO_MANY_INVALID_CODE("Submit Too Many Invalid Code"),
    TAP_ON_RESEND("Tap on Resend"),
    TAP_ON_CALL_ME("Tap on Call Me"),
    MY_ACCOUNT_LOGIN("Login to my account "),
    VIEW_FEATURE_SCROLL_SCREEN("View Feature Scroll Screen"),
    TAP_ON_GO("Tap on Go"),
    FIRST_TIME_VIEW("First Time View"),

    // tab taps
    TAP_ON_RECENT_TAB("Tap on Recent Tab"),
    TAP_ON_MESSAGE_TAB("Tap on Message Tab"),
    TAP_ON_CONTACTS_TAB("Tap on Contacts Tab"),
    TAP_ON_KEYPAD_TAB("Tap on Keypad Tab"),
    TAP_ON_ACCOUNT_TAB("Tap on Account Tab"),
    TAP_ON_PROFILE_TAB("Tap on Profile Tab"),
    TAP_ON_INFO_TAB("Tap on Info Tab"),

    // push service events
    GCM_PUSH_REGISTER("GCMIntentService registered"),
    GCM_PUSH_UNREGISTER("GCMIntentService unregistered"),
    GCM_PUSH_ON_EROR("GCMIntentService onError"),
    /**
     * The semicolon after this constant ends the list; a new constant goes before it, with a comma
     * after the one before.
     */
    GCM_PUSH_ON_RECOVERABLE_ERROR("GCMIntentService recoverable registered");

    /**
     * Written only by the constructor, since no other member here assigns it, so each constant
     * keeps the label from its declaration.
     */
    private String mLabel;

    /**
     * Enum constructors are implicitly private and run once per constant, in declaration order,
     * when the class is initialised; a null argument would make toString return null.
     */
    CallEvent(String aLabel) {
        mLabel = aLabel;
    }

    /**
     * Declared final, so no constant body can replace it; string concatenation, String.valueOf and
     * logging of a constant all produce the label rather than the name, and name() is the way to
     * get the identifier.
     */
    @Override
    final public String toString() {
        return mLabel;
    }

}
