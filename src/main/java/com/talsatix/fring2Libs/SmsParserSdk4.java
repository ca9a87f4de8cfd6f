/*
 * Reads the "pdus" extra from an SMS broadcast and makes one SMSMessage per PDU.
 */
package com.talsatix.fring2Libs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;

public class SmsParserSdk4 implements ISMSParser {

	@Override
	@Nullable
	public SMSMessage[] getSmsMessages(final Intent intent) {

		// Stays null when the intent, its extras or the pdus extra is missing, so callers must
		// handle null.
		SMSMessage[] dataMessages = null;

		if (intent != null) {
			final Bundle bundle = intent.getExtras();

			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				if (pdus != null) {
					// One entry per PDU, so a message split into several parts comes back as
					// several separate entries.
					dataMessages = new SMSMessage[pdus.length];
					for (int p = 0; p < pdus.length; p++) {
						SmsMessage smsMsg = SmsMessage.createFromPdu((byte[]) pdus[p]);
						dataMessages[p] = new SMSMessage(smsMsg.getMessageBody(), smsMsg.getOriginatingAddress());
					}
				}
			}
		}

		return dataMessages;
	}
}
