/*
 * Maps the numeric status codes of a chat acknowledgement to named values. Codes 0–13 and 100–102
 * form two separate ranges. fromInt turns a raw code into its constant.
 */
package com.talsatix.chat;

import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;

/**
 * ACKnowledge status
 */
public enum ChatAckStatus
{
	OK(0),
	NO_SUCH_USER(1),
	INTERNAL_ERROR(2),
	USER_POLICY_VIOLATION(3),
	BLOCKED_DESTINATION(4),
	SOURCE_REGIN_NOT_ALLOWED(5),
	MESSAGE_SENT_BY_SMS(6),
	USER_LOCATION_BLOCKED(7),
	USER_LOCATION_INSUFFICIENT(8),
	SERVICE_DENIED_DUE_TO_BILLING_ISSUES(9),
	USER_IS_NOT_REGISTERED_TO_BILLING_SYSTEM(10),
	USER_DOES_NOT_HAVE_ENOUGH_CREDIT_TO_PREFORM_THIS_ACTION(11),
	USER_IS_BLOCKED(12),
	SMS_BLOCKED_LOCKALY(13),

	UNKNOWEN(100),
	NO_GSM_NETWORK(101),
	GENERAL_ERROR_SENDING_OVER_SMS(102),
	;
	private int mId;
	private ChatAckStatus(final int id) { mId = id; }

    /**
     * Searches values() one by one. Any id that matches no constant, such as 14 or 99, is logged
     * as a warning and becomes UNKNOWEN (100), so the result is never null.
     */
    public static @NonNull ChatAckStatus fromInt(final int id)
	{
		for(ChatAckStatus enm : values())
		{
			if (enm.mId == id) return enm;
		}
		LogManager.warn("ChatMessageDeliveryReport.ChatAckStatues:fromInt unkownId=" + id);
		return UNKNOWEN;
	}
}
