package com.ixroto.kandy.api.services.events;

import org.json.JSONObject;

/**
 * The session: the domain, the signed-in user, the server clock offset and the stored configuration.
 */
public interface SessionState extends com.ixroto.kandy.api.KandySdk.Session
{
	public Identity getIdentity();
	public void loadFromJson(JSONObject json);
	public KandyUser getSendStatistics();
	public long getTimestamp();

	/** The signed-in user under the names the services read it by. */
	User getKandyUser();

	User getSession();

	User getCurrentUser();

	User getActiveUser();

	User getDevice();

	/** The domain under the names the services read it by. */
	Domain getKandyDomain();

	Domain getAccount();

	Domain getApiCredentials();

	/** Offset of the server clock from the device clock, in milliseconds. */
	long getTimeOffset();

	@Override
	default KandyUser a() {
		return getSendStatistics();
	}

	@Override
	default Identity b() {
		return getIdentity();
	}

	@Override
	default long c() {
		return getTimestamp();
	}

	@Override
	default void a(JSONObject configuration) {
		loadFromJson(configuration);
	}
}
