package com.talsatix.conference;

import java.util.List;

/**
 * The {@link CallListener} is listener to events occurs in the conference.
 */
public interface CallListener {

    /**
     * Participant Updated.
     *
     * @param newCalls List
     */
    void onCallsChanged(final List<CallWrapper> newCalls);

    /**
     * An error occurred.
     *
     * @param newID the error code
     * @param newErrorMessage the error message
     */
    void onError(final int newID, final String newErrorMessage);

}
