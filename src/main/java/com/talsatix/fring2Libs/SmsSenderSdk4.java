/*
 * Sends a plain text SMS through the default SmsManager.
 */
package com.talsatix.fring2Libs;

import android.telephony.SmsManager;
import android.util.Log;

public class SmsSenderSdk4 implements ISmsSender
{
	
	@Override
	public boolean sendSms(String phoneNumber, String message)
	{
		Log.d(LOG_TAG, "SmsSenderSdk4: sendSms: destination: " + phoneNumber + " text: " + message);
		try {
			SmsManager sms = SmsManager.getDefault();
			// No sent or delivery intents are passed, so true only means the call returned without
			// throwing, not that the message was delivered.
			sms.sendTextMessage(phoneNumber, null, message, null, null);
			
		} catch (Exception e) {
			Log.w(LOG_TAG, "SmsSenderSdk4:sendSms SMS wasn't sent. " + e.toString());
			return false;
		}
		return true;
	}
}
