/*
 * Contract for accepting analytics reports and exposing the filter that gates them.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.settings2.AnalyticsReportingSettings;

public interface ReportHandler {
	public AnalyticsReportingSettings getReportFilter();
	
	public void addReport(AnalyticsReport report);
}
