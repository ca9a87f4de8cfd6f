package com.ixroto.kandy.countrycode.service;

import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.location.LocationParams;
import com.ixroto.kandy.api.services.location.LocationResult;

/**
 * The interface {@code CountryCodeService} is used to get the current
 * country code.
 *
 */
public interface CountryCodeService {

	/**
	 * Gets the current country code.
	 *
	 * @param locationListener
	 *            The client implementation of the {@link LocationResult}
	 */
	public abstract void getCountryCode(
			LocationResult locationListener);

	/**
	 * Gets the country code for the given request parameters.
	 * @param locationParams
	 *            The request parameters
	 * @param callback
	 *            The client implementation of the {@link VoidCallback}
	 */
	public void getCountryCodeByRequest(LocationParams locationParams, VoidCallback callback);
}
