/*
 * Enumerates user account status codes, which the log message describes as coming from a server.
 * fromByte does a linear search over values(), comparing each constant's toByte() with the input,
 * and it logs and returns EStatusUnkown when nothing matches.
 */
package com.talsatix.billing;

import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;

public enum UserStatus {

	EStatusUnkown(127), EStatusSuccess(0), EStatusAccountNotFound(1), EStatusBadPassword(2), EStatusNoBalance(3), EStatusAccountExpired(4), EStatusAccountLocked(5);

	@NonNull
	public static UserStatus fromByte(final byte value) {
		for (UserStatus status : UserStatus.values()) {
			if (status.toByte() == value)
				return status;
		}

		LogManager.logger.info("FringOutUserStatus recived unknow statues from server status=" + value);
		return EStatusUnkown;
	}

	// ****************************************************************************************************************************************
	// private implemantation
	// ****************************************************************************************************************************************

	private int	mStatus;

	UserStatus(final int status) {
		mStatus = status;
	}

	public final byte toByte() {
		// Every code declared here fits in a signed byte, and 127 is the largest value one can
		// hold.
		return (byte) mStatus;
	}
}
