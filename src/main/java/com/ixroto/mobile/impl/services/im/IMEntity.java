/*
 * Holds the addresses, text, character set, client type and listener that an instant message
 * carries; each subclass supplies only the id.
 */
package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.api.services.im.ImApplicationListener;

/**
 * Fields shared by incoming and outgoing instant messages.
 */
public abstract class IMEntity {

    private String fromAddress;
    private String toAddress;
    /**
     * This stays UTF-8 unless a setter replaces it; IncomingIM replaces it only when the
     * notification has a charset.
     */
    private String charSet = "UTF-8";
    private String message;
    /**
     * Like charSet, IncomingIM replaces this only when the notification has a type.
     */
    private String clientType = "text";
    /**
     * IMService.createOutgoingIM copies the service's current listener into this field, so a later
     * service listener does not reach messages that already exist.
     */
    private ImApplicationListener imApplicationListener;

    /**
     * IncomingIM returns the notification's messageId here, and IMService uses the id as its map
     * key.
     */
    public abstract String getId();

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public ImApplicationListener getImApplicationListener() {
        return imApplicationListener;
    }

    public void setImApplicationListener(ImApplicationListener imApplicationListener) {
        this.imApplicationListener = imApplicationListener;
    }
}
