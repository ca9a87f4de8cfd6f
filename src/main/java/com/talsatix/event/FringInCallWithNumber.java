/*
 * Fring-in audio call event whose number is kept and also passed to setAdditionalText.
 */
package com.talsatix.event;

public final class FringInCallWithNumber extends FringInCallEvent {
    protected String number;

    public FringInCallWithNumber(String number) {
        this.number = number;
        setAdditionalText(number);
    }
}
