/*
 * Sends a text message and returns whether the send call succeeded.
 */
package com.talsatix.fring2Libs;

public interface ISmsSender
{
	final static String LOG_TAG = "SmsSender";
	
	public boolean sendSms(String phoneNumber, String message);
}
