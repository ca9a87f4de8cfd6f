/*
 * Number route tagged as international; setCallback needs no extra step here, so it logs and
 * signals completion at once.
 */
package com.talsatix.camera;

import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;

public class InternationalRoute extends BaseNumber {

    private static final String TAG = "t";

    public InternationalRoute(String number) {
        super(number);
    }

    @Override
    public final void setCallback(final DialPlanFactory.DialCallback callback) {
    	LogManager.logger.debug(TAG + ":call");
    	
    	//init complete callback
    	if (callback != null) {
    		// A null callback is tolerated; completion is then simply not reported.
    		callback.onComplete();
    	}

    	
    }

    @NonNull
    @Override
    public final DialPlanFactory.NumberType getCallback() {
        return DialPlanFactory.NumberType.INTERNATIONAL;
    }
}
