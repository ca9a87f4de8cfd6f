package com.ixroto.mobile.api.utilities;

import com.ixroto.mobile.api.utilities.exception.MobileException;

/**
 * A service may return zero or more errors that are returned to the service consumer
 * (application developer) to notify of any errors that have occurred as a result of the service
 * consumer's request (invocation of the SDK's operation). This class represents the error
 * elements such as code and message.
 */
public class MobileError {
    /** The error code (identification). */
    private int errorCode;
    /** A human readable message describing the error. */
    private String errorMessage;
    /** The interval in seconds before a client should reattempt its request. */
    public double retryAfter;

    /**
     * retryAfter always starts at 0.0. Callers set the public field when a retry interval applies.
     */
    public MobileError(final int errorCode, final String errorMessage) {
        this.retryAfter = 0.0;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Copies the code and the localized message, so an error built from an exception compares
     * equal to it.
     */
    public MobileError(final MobileException mobileException) {
        this.retryAfter = 0.0;
        this.errorCode = mobileException.getErrorCode();
        this.errorMessage = mobileException.getLocalizedMessage();
    }
    /**
     * This method compares the two mobile error objects.
     * @param error MobileError or MobileException object.
     * @return Returns true if error code and message are equal.
     * Else returns false.
     */
    @Override
    public boolean equals(final Object error) {
        // Equality crosses types: an error equals a MobileException with the same code and
        // message. If this error's message is null, the comparison throws NullPointerException.
        if (error instanceof MobileError) {
            if (this.errorCode == ((MobileError) error).getErrorCode()
                    && this.errorMessage.equals(((MobileError) error).getErrorMessage())) {
                return true;
            }
        } else if (error instanceof MobileException) {
            if (this.errorCode == ((MobileException) error).getErrorCode()
                    && this.errorMessage.equals(((MobileException) error).getLocalizedMessage())) {
                return true;
            }
        }
        // Null and every other type compare unequal.
        return false;
    }
    /**
     * Returns a hash code built from the error code and message, consistent with equals.
     * @return Returns the hash code value for the MobileError Object.
     */
    @Override
    public int hashCode() {
        return 31 * this.errorCode + (this.errorMessage == null ? 0 : this.errorMessage.hashCode());
    }
    /**
     * The error code (identification).
     * @return Returns the error code value for the MobileError Object.
     */
    public int getErrorCode() {
        return this.errorCode;
    }
    /**
     * A human readable message describing the error.
     * @return Returns error message string for the MobileError Object.
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
    /**
     * This method returns the string representation of the MobileError object
     * which includes error code and error message. The format of the string is
     * "[errorCode][errorMessage]".
     * @return Returns the formatted string containing error code and error message.
     */
    @Override
    public String toString() {
        // For example, code 4012 with message "network is not available" gives "[4012][network is
        // not available]".
        return "[" + this.errorCode + "][" + this.errorMessage + "]";
    }
}
