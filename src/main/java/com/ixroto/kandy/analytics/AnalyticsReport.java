/*
 * Wraps one analytics event as a report type, a client action, an optional JSON payload and a
 * creation timestamp. It renders these as one flat JSON object for the report store.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsReport implements JsonModel {
	
	private final String sourceName = "KandyAnalyticsReport";
	private ReportType reportType ;
	
	private ClientAction clientAction;
	private JSONObject payload;
	/**
	 * Captured when the report is built, not when it is serialized or sent.
	 */
	private long timestamp = System.currentTimeMillis();
	
	public AnalyticsReport(ReportType reportType, ClientAction action) {
		this(reportType, action, null);
	}

	public AnalyticsReport(ReportType reportType, ClientAction action, final JSONObject jsonObj) {
		clientAction = action;
		this.reportType = reportType;

		payload = jsonObj;
	}

	@Override
	public final void fromJson(final JSONObject json) {
		payload = json;
		if (clientAction == null) {
			KandyLog.logError(sourceName, "Dont use initFromJson for initializing a report object, please use KandyAnalyticsReport constructor");
		}
	}
	
	final ReportType getReportType() {
		return reportType;
	}

	final ClientAction getClientAction() {
		return clientAction;
	}

	@Override
	public final JSONObject serialize() {
		JSONObject jsonObject = new JSONObject();

		try {
			if (payload != null) {
				// Copies the payload through its text, so the keys added below never change the
				// stored payload. Payload keys with the same names are overwritten by the three
				// below.
				jsonObject = new JSONObject(payload.toString());
			}

			jsonObject.put("reportType", reportType);
			jsonObject.put("clientAction", clientAction);
			jsonObject.put("eventTimestamp", timestamp);
		} catch (JSONException e) {
				KandyLog.logError(sourceName, "serialize: Couldn't create serialize object properly, look for error message : " + e.toString());
		}
		return jsonObject;
	}
}
