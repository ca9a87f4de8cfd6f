package com.ixroto.kandy.api.services.events;

import org.json.JSONObject;

/**
 * One call's report: identity, send statistics, timestamp and JSON loading.
 */
public interface CallReport
{
	public Identity getIdentity();
	public void loadFromJson(JSONObject json);
	public KandyUser getSendStatistics();
	public long getTimestamp();
}
