/*
 * Push providers, where toString gives NATIVE for GCM, KANDY for KANDY_WS, and NONE for NONE.
 */
package com.ixroto.kandy.events.model;

public enum PushProvider {
	NONE, GCM, KANDY_WS;

	@Override
	public final String toString() {
		switch (this) {
		case GCM:
			return new String("NATIVE");
		case KANDY_WS:
			return new String("KANDY");
		case NONE:
		default:
			return super.toString();
		}
	}
}
