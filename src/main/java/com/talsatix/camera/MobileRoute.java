/*
 * Mobile number route: setCallback reads the SEND_SMS_OPTION start preference, defaulting to
 * DO_NOT_SEND, maps it to an SmsOption and then reports completion; getCallback returns the MOBILE
 * type.
 */
package com.talsatix.camera;

import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;
import com.tortanor.ui.register.ProvisionedFragment;

public class MobileRoute extends BaseNumber {

    private static final String TAG = "y";

    public MobileRoute(String number) {
        super(number);
    }

    @Override
    public final void setCallback(@NonNull final DialPlanFactory.DialCallback callback) {
    	LogManager.logger.debug(TAG + ":call");
		ProvisionedFragment.SmsOption sendSmsOption;
		KandyApplication.getInstance().getRecentActivity();
		sendSmsOption = ProvisionedFragment.SmsOption.fromInt(KandyApplication.getInstance().getStartPreferences().getInt("SEND_SMS_OPTION", ProvisionedFragment.SmsOption.DO_NOT_SEND.getValue()));
		
		// Every branch calls onComplete, so completion is reported whatever option was saved.
		switch (sendSmsOption) {
			
		case DO_NOT_SEND:
			callback.onComplete();
			break;
			
		default:
			callback.onComplete();
			break;

		}
    }

    @NonNull
    @Override
    public final DialPlanFactory.NumberType getCallback() {
        return DialPlanFactory.NumberType.MOBILE;
    }

}
