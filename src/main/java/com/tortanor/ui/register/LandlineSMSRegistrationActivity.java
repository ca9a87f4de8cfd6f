package com.tortanor.ui.register;

import com.talsatix.KandyApplication;
import com.talsatix.NumberValidationState;
import com.talsatix.comm.country.VerificationMethods.VerificationMethod;
import com.talsatix.log.LogManager;

/**
 * Registration with a landline and a mobile number: the landline comes first and gets its code by
 * a call (a landline takes no SMS); once it is valid, the mobile is registered by the configured
 * method. The validation screen is then the landline variant.
 */
public class LandlineSMSRegistrationActivity extends UserSMSRegistrationActivity {

    @Override
    protected void sendRegistrationRequest() {
        NumberValidationState numberState = KandyApplication.getInstance().getWakeLockHolder().getNumberState();
        if (numberState.isLandlineValid()) {
            numberState.setMobileNumber(mUserIdEditText.getText().toString());
            super.sendRegistrationRequest();
            return;
        }
        mUserId = mUserIdEditText.getText().toString();
        numberState.setLandlineNumber(mUserId);
        LogManager.logger.debug("LandlineSMSRegistrationActivity:sendRegistrationRequest landline by call " + numberState);
        KandyApplication.getInstance().getPresenceStore().setValidationListener(mValidationListener);
        KandyApplication.getInstance().getPresenceStore().setUserId(mUserId);
        sendRegistrationRequest(VerificationMethod.CALL);
    }
}
