package com.talsatix.camera;

import android.support.annotation.NonNull;

import static com.talsatix.log.LogManager.logger;

/**
 * Represents service code number.
 */
public class ServiceRequest extends BaseNumber  {
    /**
     * Creates a new instance of the service code number.
     *
     * @param code The service code number.
     */
    public ServiceRequest(String code) {
        super(code);
    }

    private static final String logTag = "ae";

    /**
     * Nothing is dialled for a service code. The callback completes at once, and a null callback
     * is allowed.
     */
    @Override
    public final void setCallback(DialPlanFactory.DialCallback callback) {
        logger.debug(logTag + ":call");
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public final DialPlanFactory.NumberType getCallback() {
        return DialPlanFactory.NumberType.SERVICE;
    }
}
