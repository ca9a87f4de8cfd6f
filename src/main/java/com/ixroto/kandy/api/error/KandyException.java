package com.ixroto.kandy.api.error;

public class KandyException extends KandyBaseException {

    /**
     * There is no setter, so every instance reports 10501.
     */
    private int errorCode = 10501;

    /**
     * Constructs with the specified detail message.
     *
     * @param msg the detail message
     */
    public KandyException(final String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        // Example: new KandyException("boom") prints "[10501][boom]".
        return "[" + errorCode + "]" + "[" + getLocalizedMessage() + "]";
    }
}
