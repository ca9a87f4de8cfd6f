/*
 * Landline route: setCallback logs and reports completion synchronously, and getCallback returns
 * the LANDLINE type.
 */
package com.talsatix.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

public class LandlineRoute extends BaseNumber {

    private static final String TAG = "x";

    public LandlineRoute(String number) {
        super(number);
    }

    @Override
    public final void setCallback(@Nullable final DialPlanFactory.DialCallback callback) {
    	LogManager.logger.debug(TAG + ":call");
    	// The parameter is nullable, so completion is only signalled when a callback was given.
    	if (callback != null) {
    		callback.onComplete();
    	}
    }

    @NonNull
    @Override
    public final DialPlanFactory.NumberType getCallback() {
        return DialPlanFactory.NumberType.LANDLINE;
    }

}
