package com.ixroto.kandy.api.services.calls;

/**
 * Generic response class to notify changes to the call<br>
 * This is used in API calls for obtaining response having more parameters*/
public interface CallListener {

    /**
     * Called when {@link Call} is updates - could be also in error case, in this case {@link
     * #onCallFailed(Call, int, String)} too.
     */
    void onCallUpdated(final Call call);

    /**
     * Called when {@link Call} is failed with error reason.
     *
     * @param remoteURI - Called remote uri.
     * @param errorCode - should be one of the predefined error codes
     * @param errorMsg  - Error reason
     */
    void onCallFailed(Call remoteURI, int errorCode, String errorMsg);
}
