/*
 * Declares accessors for a user id, a device id and a domain.
 */
package com.ixroto.kandy.api.services.events;

public interface Identity
{
	public String getUserId();
	public String getDeviceId();
	public String getDomain();
	/** The domain name. */
	String c();
}
