/*
 * Shared state for report services: the filter, the executor, the store and a cached header, all
 * set by subclasses. Subclasses decide when to send and how.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.settings2.AnalyticsReportingSettings;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public abstract class ReportServiceBase implements ReportHandler, JsonSerializable {
	
	protected AnalyticsReportingSettings filter;
	protected ExecutorService executor;
	
	protected AnalyticsReporter store;
	protected JSONObject header;
	
	abstract protected void sendReports(final boolean isAppLaunch);
	abstract protected boolean shouldSendReports(final AnalyticsReport report);
}
