/*
 * Holds one Boolean, possibly null, set in the constructor and returned by getValue.
 */
package com.ixroto.kandy.provisioning.params;

public final class BooleanWrapper {

	private Boolean value;

	public BooleanWrapper(Boolean value) {
		this.value = value;
	}

	public final Boolean getValue() {
		return this.value;
	}
}
