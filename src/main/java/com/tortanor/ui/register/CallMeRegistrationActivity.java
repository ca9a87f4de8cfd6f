/*
 * Offers phone-call verification: it copies registration details from the launching intent into
 * inherited fields, and the call-me button sends a registration request using the CALL
 * verification method.
 */
package com.tortanor.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.talsatix.R;
import com.talsatix.comm.country.VerificationMethods;

public class CallMeRegistrationActivity extends BaseUserRegistrationDialogActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_call_me);

        handleIntent(getIntent());

        final Button callMeButton = (Button) findViewById(R.id.callMeButton);
        callMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallMeClick();
            }
        });
    }

    private void handleIntent(@Nullable final Intent intent) {
        // Extras are copied only when the phone-number extra is present; otherwise every inherited
        // field keeps its prior value.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("USER_PHONE_NMBER") != null) {
            mUserId = intent.getExtras().getString("USER_ID");
            mUserPhoneNumber = intent.getExtras().getString("USER_PHONE_NMBER");
            mCountryPrefixCode = intent.getExtras().getString("COUNTRY_CODE");
            mCountryTwoLetersCode = intent.getExtras().getString("COUNTRY_TWO_LETTER_CODE");
            mDeviceId = intent.getExtras().getString("DEVICE_ID");
            mDeviceName = intent.getExtras().getString("DEVICE_NAME");
            // getLong returns 0 when CREATE_DATE is absent from the extras.
            mCreateDate = intent.getExtras().getLong("CREATE_DATE");
        }
    }

    protected void onCallMeClick() {
        sendRegistrationRequest(VerificationMethods.VerificationMethod.CALL, false);
    }
}
