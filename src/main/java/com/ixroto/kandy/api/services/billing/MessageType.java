/*
 * Billable usage categories, each carrying a display label.
 */
package com.ixroto.kandy.api.services.billing;

public enum MessageType {

    TEXT_MESSAGE("Text message"),
    CONTACT_MESSAGE("Contact message"),
    FILE_MESSAGE("File message"),
    LOCATION_MESSAGE("Location message"),
    /**
     * The label for IMAGE_MESSAGE is "Picture message", not "Image message".
     */
    IMAGE_MESSAGE("Picture message"),
    AUDIO_MESSAGE("Audio message"),
    OUTGOING_SMS("Outgoing SMS"),
    IP_TO_PSTN("IP to PSTN"),
    IP_TO_IP_VOICE_CALL("IP to IP voice call"),
    INCOMING_SMS("Incoming SMS");

    private String propertyName;

    MessageType(String propertyName) {
        this.propertyName = propertyName;
    }

    public final String getPropertyName() {
        return propertyName;
    }

    @Override
    public final String toString() {
        // Returns the label, so OUTGOING_SMS prints "Outgoing SMS". Use name() rather than this
        // value with valueOf.
        return this.propertyName.toString();
    }
}
