/*
 * Checked exception that carries only a message; KandyBaseException extends it.
 */
package com.ixroto.kandy.api.d;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
