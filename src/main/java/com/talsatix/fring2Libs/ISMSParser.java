/*
 * Turns an SMS broadcast intent into message body and sender pairs, held in SMSMessage.
 */
package com.talsatix.fring2Libs;

import android.content.Intent;

public interface ISMSParser {

	static final String LOG_TAG = "SmsParser";

	SMSMessage[] getSmsMessages(Intent intent);

	public class SMSMessage {

		public String mMessage;
		public String mSender;

		public SMSMessage(String message, String sender)
		{
			mMessage = message;
			mSender = sender;
		}
	}
}
