/*
 * Hands out RestResponseHandler instances through a single static slot. A handler placed with
 * setRestResponseHandler is returned by the next createRestResponseHandler call, which also
 * empties the slot. When the slot is empty, a handler with empty callbacks is created, stored and
 * returned, so the following call returns that same handler and ignores its arguments.
 */
package com.ixroto.mobile.core.restmanager;

import com.ixroto.mobile.api.utilities.MobileError;

public class RestResponseHandlerFactory {

    /**
     * The single shared slot; tmpRestResponseHandler only carries the value while the slot is
     * cleared.
     */
    private static RestResponseHandler restResponseHandler;
    private static RestResponseHandler tmpRestResponseHandler;

    public static RestResponseHandler createRestResponseHandler(String responseBodyName, String TAG) {

        // Trace: call 1 creates handler A, stores it and returns it; call 2 returns A and clears
        // the slot; call 3 creates a new handler.
        if(restResponseHandler == null){
            restResponseHandler = new RestResponseHandler(responseBodyName, TAG) {
                @Override
                public final void onFinish(RestResponse restResponse) {
                }
                @Override
                public final void onFail(MobileError error) {
                }
            };
            return restResponseHandler;
        }

        // The arguments are ignored on this path; the stored handler keeps the body name and tag
        // it was built with.
        tmpRestResponseHandler = restResponseHandler;
        restResponseHandler = null;

        return tmpRestResponseHandler;
    }

    /**
     * The handler is returned by the next create call only once, because that call clears the
     * slot.
     */
    public static void setRestResponseHandler(RestResponseHandler handler) {
        restResponseHandler = handler;
    }

}
