package com.ixroto.kandy.core.modules.errors.codes;

/**
 * Error codes handed to callbacks when a server reply cannot be used. Like the REST handlers,
 * which report a missing or unreadable result as 10501, both count as a bad response.
 */
public enum ErrorCode {
    /** The reply had no body or no result. */
    EMPTY_RESPONSE(10501),
    /** The reply lacked the array the request asks for. */
    NO_ARRAY_IN_RESPONSE_RESPONSE(10501);

    private final int id;

    ErrorCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
