/*
 * Places a call through CallHelper to the number in the phone_number intent extra, with no layout
 * of its own.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.talsatix.helpers.CallHelper;

public class GSMCallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final String phoneNumber = getIntent() != null ?
                getIntent().getStringExtra("phone_number") : null;
        // A missing intent or extra skips the call.
        if (phoneNumber != null)
        {
            CallHelper.makeCall(phoneNumber, this);
        }
        super.onCreate(savedInstanceState);
    }
}
