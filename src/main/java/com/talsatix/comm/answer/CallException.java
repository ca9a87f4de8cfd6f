package com.talsatix.comm.answer;

/** Call exception */
public final class CallException extends Exception {
    /** Constructor */
    public CallException() {}

    /**
     * Constructor
     *
     * @param msg Exception message
     */
    public CallException(String msg) {
        // The message is passed to Exception and read back through getMessage().
        super(msg);
    }
}
