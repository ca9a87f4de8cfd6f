/*
 * Chooses the RequestAdapter subclass for Config.loginType. Any other login type yields null, so
 * callers must check the result before use.
 */
package com.ixroto.mobile.adapter;

import com.ixroto.mobile.impl.utilities.Config;

public class RequestAdapterFactory {
	public static RequestAdapter createRequestAdapter() {
		RequestAdapter requestAdapter = null;

		// A null Config.loginType throws NullPointerException at this switch.
		switch (Config.loginType) {
		case NORMAL:
			requestAdapter = new UserRequestAdapter();
			break;

		case TOKEN_BASED_ANONYMOUS:
			requestAdapter = new TokenBaseAnonymousCallRequestAdapter();
			break;

		case REGULAR_ANONYMOUS:
			requestAdapter = new AnonymousCallRequestAdapter();
			break;

		case KANDY:
			requestAdapter = new KandyRequestAdapter();
			break;

		default:
			break;
		}
		return requestAdapter;
	}

}
