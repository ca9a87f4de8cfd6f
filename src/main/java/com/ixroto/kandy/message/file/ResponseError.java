package com.ixroto.kandy.message.file;

/**
 * Error codes for responses that can not be used.
 */
public enum ResponseError {

    /**
     * The number passed to each constant is what getId() returns, 600 and 601.
     */
    EMPTY_RESPONSE(600),
    NO_ARRAY_IN_RESPONSE_RESPONSE(601);

    private int mErrorId;

    private ResponseError(int id) {
        mErrorId = id;
    }

    public final int getId(){
        return mErrorId;
    }
}
