/*
 * Push types keyed by integer code; fromInt scans every constant and falls back to NON_PUSH, so an
 * unknown code such as 0 gives NON_PUSH.
 */
package com.ixroto.kandy.events.model;

public enum PushType {
	NON_PUSH(-1), NORMAL_PUSH(2), PASSIVE_PUSH(1);

	public static PushType fromInt(int type) {
		PushType[] pushTypes = values();
		for (PushType pushType : pushTypes) {
			if (pushType.getType() == type) {
				return pushType;
			}
		}
		return NON_PUSH;
	}

	private int type;

	private PushType(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}
}
