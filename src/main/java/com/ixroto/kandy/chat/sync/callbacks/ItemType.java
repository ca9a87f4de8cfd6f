/*
 * Maps item type strings to constants, and toString returns the same string that byType matches.
 */
package com.ixroto.kandy.chat.sync.callbacks;

public enum ItemType {
	UNKNOWN("unknown"),
	WAKEUP("wakeup"),
	TYPING("typing")
	
	;

	private static final String TAG = "KandyPrivateItemType";
	private final String type;

	private ItemType(String type) {
		this.type = type;
	}

	public final String getType() {
		return type;
	}

	/**
	 * Matching ignores case, so "Typing" gives TYPING, while null or an unmatched string gives
	 * UNKNOWN.
	 */
	public static ItemType byType(String type) {
		if (type != null) {
			for (ItemType item : values()) {
				if (item.getType().equalsIgnoreCase(type))
					return item;
			}
		}
		// return item not supported type
		return UNKNOWN;
	}

	@Override
	public final String toString() {
		return type;
	}
	
}
