package com.ixroto.kandy.countrycode.response;

import com.ixroto.kandy.api.services.location.CountryCodes;

/**
 * contains information about the current country code location. <br>
 *
 */
public final class CountryCodeResponse implements CountryCodes {
	/** The country code. */
	private String countryCode;
	/** The short name of the location/country. */
	private String countryNameShort;
	/** The long name of the location/country. */
	private String countryNameLong;

	/** Creates a response with the given country code and names. */
	public CountryCodeResponse(String countryCode, String countryNameShort,
			String countryNameLong) {
		// Values are stored as given; null or empty values are not checked here.
		this.countryCode = countryCode;
		this.countryNameShort = countryNameShort;
		this.countryNameLong = countryNameLong;

	}

	@Override
	public String getShortCode() {
		// The short code is the raw "countryCode" value passed to the constructor.
		return countryCode;
	}

	@Override
	public String getLongCode() {
		return countryNameShort;
	}

	/**
	 * build a String containing the key-value pairs.
	 */
	@Override
	public String toString() {
		return "CountryCodeResponse [countryCode=" + countryCode
				+ ", countryNameShort=" + countryNameShort
				+ ", countryNameLong=" + countryNameLong + "]";
	}
}
