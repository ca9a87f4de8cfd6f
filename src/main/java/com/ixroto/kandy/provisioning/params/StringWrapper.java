package com.ixroto.kandy.provisioning.params;

/**
 * Holds one String, possibly null, assigned only at construction.
 */
public final class StringWrapper {

	private String value;

	public StringWrapper(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}
}
