package com.ixroto.mobile.api.utilities.exception;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * MobileException class for the exceptions thrown by the framework. It
 * contains the error code and the error details received from the server.
 */
public class MobileException extends Exception {
    /**
     * Static variable for serialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The error code (identification).
     */
    private int errorCode;

    /**
     * The interval in seconds before a client should reattempt its request.
     */
    public int retryAfter = 0;


    /**
     * Mobile Exception.
     *
     * @param errorCode    error code
     * @param errorMessage error message from the server
     */
    public MobileException(final int errorCode, final String errorMessage) {
        // The message is kept as the Throwable message, and getLocalizedMessage returns it unless
        // a subclass overrides that method.
        super(errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * This method compares the two mobile error objects. 
     * @param error MobileError or MobileException object.
     * @return Returns true if error code and message are equal.
     * Else returns false.
     */
    @Override
    public boolean equals(final Object error) {

        // Mirrors MobileError.equals, so an exception and an error with the same code and message
        // are equal from either side.
        if (error instanceof MobileError) {
            if (this.errorCode == ((MobileError) error).getErrorCode()
                    && this.getLocalizedMessage().equals(
                    ((MobileError) error).getErrorMessage())) {
                return true;
            } else {
                return false;
            }
        } else if (error instanceof MobileException) {
            if (this.errorCode == ((MobileException) error).getErrorCode()
                    && this.getLocalizedMessage().equals(
                    ((MobileException) error).getLocalizedMessage())) {
                return true;
            } else {
                return false;
            }
        } else {
            // Null and every other type compare unequal.
            return false;
        }
    }

    /**
     * Returns a hash code built from the error code and message, consistent with equals.
     * @return Returns the hash code value for the MobileException Object.
     */
    @Override
    public int hashCode() {
        return 31 * this.errorCode + (this.getLocalizedMessage() == null ? 0 : this.getLocalizedMessage().hashCode());
    }

    /**
     * Method to get the error code.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }


    /**
     * This method returns the string representation of the MobileException object
     * which includes error code and error message. The format of the string is
     * "[errorCode][errorMessage]".
     * @return Returns the formatted string containing error code and error message.
     */
    @Override
    public String toString() {
        // Uses the same "[code][message]" form as MobileError.toString.
        return "[" + this.errorCode + "][" + this.getLocalizedMessage() + "]";
    }

}
