package com.talsatix.config;

/** Int constants standing in for an enum. */
public final class ConfigSyncState {
	/**
	 * The two states are 1 and 2, so zero is not a valid state.
	 */
	public static final int FIRST_STATE = 1;
	public static final int SECOND_STATE = 2;

	private static final int[] VALUES = { FIRST_STATE, SECOND_STATE };
	
	protected ConfigSyncState() { }
}
