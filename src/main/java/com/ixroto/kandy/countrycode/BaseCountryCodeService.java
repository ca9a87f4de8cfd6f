package com.ixroto.kandy.countrycode;

import com.ixroto.kandy.countrycode.service.CountryCodeService;

/**
 * The abstract class {@code BaseCountryCodeService} introduces the
 * {@link CountryCodeService} API methods.
 *
 */
public abstract class BaseCountryCodeService implements
		CountryCodeService {
}
