/*
 * Picks the RequestAdapter subclass for the current Config.loginType; NORMAL and KANDY share one
 * SPiDRRegularRequestAdapter.
 */
package com.ixroto.mobile.impl.services.call.adapters;

import com.ixroto.mobile.impl.utilities.Config;

public class RequestAdapterFactory {


	public static RequestAdapter createRequestAdapter() {
		switch (Config.loginType) {
			case NORMAL:
				return new SPiDRRegularRequestAdapter();
			case KANDY:
				return new SPiDRRegularRequestAdapter();
			case REGULAR_ANONYMOUS:
				return new AnonymousCallRequestAdapter();
			case TOKEN_BASED_ANONYMOUS:
				return new TokenBaseAnonymousCallRequestAdapter();
		}
		// Reached for any login type outside these four cases, so callers receive null.
		return null;
	}
}
