package com.talsatix.comm.answer;

/** Answer mode types */
public enum AnswerMode {
    /** Reject incoming call */
    REJECT(0),
    /** Automatically answer incoming call */
    AUTO_ANSWER(1),
    /** Accept incoming call */
    ACCEPT(2);


    /**
     * Numeric code returned by toInt(): REJECT 0, AUTO_ANSWER 1, ACCEPT 2.
     */
    private int mValue;

    private AnswerMode(int value) {
        mValue = value;
    }

    /**
     * Convert answer mode to int
     *
     * @return Converted value to int
     */
    public final int toInt() {
        return mValue;
    }
}
