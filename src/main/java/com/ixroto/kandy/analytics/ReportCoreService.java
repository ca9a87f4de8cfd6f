/*
 * Collects analytics reports on one worker thread and posts the stored batch to the users
 * general-report endpoint when certain events arrive. addReport filters each report, then on the
 * executor hands it to AnalyticsReporter and asks shouldSendReports whether to flush. A flush
 * queues sendReports on the same executor; it takes the batch from the store, POSTs it, and on
 * success clears the sent call reports by uniqueId. On initialize, calls left unfinished in the
 * store get synthetic termination reports, and these force a send. A send attempted while a
 * request is in flight is dropped, not retried.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestExecutor;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.AnalyticsReportingSettings;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.network.NetworkTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client Analytics Report generation class for Core
 */
public final class ReportCoreService extends ReportServiceBase {
	private final String serviceTag = "KandyAnalyticsReportCoreService";
	private static ReportCoreService instance = null;

	/**
	 * True from just before the POST until either response callback runs. It is read and set on
	 * the executor thread but cleared from the callback, hence volatile.
	 */
	private volatile Boolean sending = false;
	
	/**
	 * Installs a JsonStore as the core event handler only if none is set yet. Then it creates the
	 * store, a single-thread executor that runs all add and send work one task at a time, and the
	 * filter.
	 */
	private ReportCoreService() {
		
		if(KandyCore.getInstance().getEventHandler() == null) {
			KandyCore.getInstance().setEventHandler(new JsonStore());
		}
		store = new AnalyticsReporter(this);
		executor = Executors.newFixedThreadPool(1);
		filter = new AnalyticsReportingSettings();
	}

	/** Singelton Synchronized instance for Client analytics reporter. */
	public static synchronized ReportCoreService getInstance() {
		// Lazy creation under the class lock, so concurrent first calls build one instance.
		if (instance == null) {
			instance = new ReportCoreService();
		}
		return instance;
	}

	/**
	 * Reads uniqueId from each element of callsReports. A missing array or key logs and returns
	 * the ids gathered so far, so a later success clears only those reports.
	 */
	private static List<String> extractUniqueIds(JSONObject jsonObject) {
		List<String> list = new ArrayList<>();
		try {
			JSONArray callsReportArray = jsonObject.getJSONArray("callsReports");
			for (int i = 0; i < callsReportArray.length(); i++) {
				JSONObject inner = callsReportArray.getJSONObject(i);
				list.add(inner.getString("uniqueId"));
			}
		} catch (JSONException e) {
			KandyLog.logError("KandyAnalyticsReportCoreService","report could not be added to json object: " + e.getLocalizedMessage());
		}

		return list;
	}

	/** checks if app crashed before and pending call reports exists */
	private Boolean checkCrashedReports(AnalyticsReport report) {
		Boolean terminateCalls = false;
		JSONArray callReportArray;
		// Only a KANDY_INITIALIZE report triggers the scan; every other report returns false here.
		if (report.getClientAction() == ClientAction.KANDY_INITIALIZE) {
			try {
				// A missing callsReports array, or a call entry without CallEnded, throws
				// JSONException and ends the scan. Termination reports already queued stay queued.
				callReportArray = store.getReport(true).getJSONArray("callsReports");

				for (int i = 0; i < callReportArray.length(); i++) {

					JSONObject callEvent = callReportArray.getJSONObject(i);

					// Only entries whose CallEnded is the string NO and that carry a uniqueId get
					// a termination report.
					if (callEvent.get("CallEnded").equals("NO") && callEvent.has("uniqueId")) {
						terminateCalls = true;

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("uniqueId", callEvent.get("uniqueId"));

						if (callEvent.has("callType")) {
							jsonObject.put("callType", callEvent.get("callType"));
						}

						if (callEvent.has("sourceUserId")) {
							jsonObject.put("sourceUserId", callEvent.get("sourceUserId"));
						}

						if (callEvent.has("destinationUserId")) {
							jsonObject.put("destinationUserId", callEvent.get("destinationUserId"));
						}

						if (callEvent.has("callType")) {
							jsonObject.put("callType", callEvent.get("callType"));
						}

						// spidrCallId comes from the call entry itself, or else from its
						// callEvents. There a later event overwrites an earlier one, so the last
						// event carrying the id wins.
						if (callEvent.has("spidrCallId")) {
							jsonObject.put("spidrCallId", callEvent.get("spidrCallId"));
						} else {
							JSONArray callEvents = callEvent.getJSONArray("callEvents");
							for (int x = 0; x < callEvents.length(); x++) {

								JSONObject callEventObj = callEvents.getJSONObject(x);

								if (callEventObj.has("spidrCallId")) {
									jsonObject.put("spidrCallId", callEventObj.get("spidrCallId"));
								}
							}
						}
						// Marked TERMINATED so that, once this report passes through addReport and
						// shouldSendReports, it counts as a terminated call and forces a send.
						jsonObject.put("callState", CallState.TERMINATED);
						jsonObject.put("terminationReason", "Call terminated unexpectedly");
						jsonObject.put("terminationStatusCode", 9100);

						AnalyticsReport terminationReport = new AnalyticsReport(ReportType.CALL , ClientAction.CALL_STATE_CHANGED, jsonObject);
						// addReport applies the filter and queues on the same single-thread
						// executor, so each termination report is stored only after the current
						// task ends.
						addReport(terminationReport);
					}
				}

			} catch (JSONException e) {
				KandyLog.logError("KandyAnalyticsReportCoreService", "isAppCrashedWithReports:dummy end event couldn't generated correctly. Reason:" +	e.getLocalizedMessage());
			}
		}

		return terminateCalls;
	}

	/** builds header for client reporting mechanism */
	private static JSONObject buildReportHeader() {
		// A JSONException stops filling at the failing key, and the header returns with only the
		// keys put before it.
		JSONObject header = new JSONObject();

		try {
			header.put("deviceNativeId", KandyCore.getInstance().getStateManager().getDevice().getNativeId());
			header.put("deviceOsVersion", DeviceInfo2.getInstance().getDeviceInfo().getOsVersion());
			header.put("deviceOs", DeviceInfo2.getInstance().getDeviceInfo().getPlatform());
			header.put("deviceModel", DeviceInfo2.getInstance().getDeviceInfo().getDeviceModel());
			header.put("deviceOsVersionCode", String.valueOf(DeviceInfo2.getInstance().getDeviceInfo().getApiLevel()));

			header.put("clientSwVersion", "1.8.138");
			header.put("deviceId", Kandy.getSessionService().getSession().getDeviceId());
			header.put("userId", Kandy.getSessionService().getSession().getUserId());
			header.put("bundleId", DeviceInfo2.getInstance().getDeviceInfo().getPackageName());
			header.put("appVersion", Kandy.getAccountSettings().getAppVersion());

		} catch (JSONException e) {
			KandyLog.logError("KandyAnalyticsReportCoreService",
					"generateReportsHeader:report header couldn't generated correctly. Reason:" +
							e.toString());
		}

		return header;
	}

	@Override
	public AnalyticsReportingSettings getReportFilter() {
		return filter;
	}

	@Override
	public void addReport(final AnalyticsReport report) {
		
        if (report == null) {
        	  KandyLog.logError(serviceTag, "null report cannot be added, so it is ignored");
        	return;
        }
	        
        KandyLog.logDebug(serviceTag, "addReport: Report received. ReportType:" +report.getReportType() + ", clientAction:" + report.getClientAction());
        // Reports the filter rejects are dropped before any work reaches the executor.
        if (!filter.isReportAllowed(report.getReportType(), report.getClientAction())) {
        	return;
        }

        Runnable reportRunnable = new Runnable() {
			@Override
			public void run() {
				// The report is stored before shouldSendReports runs, so the store scans in the
				// decision already include it.
				AnalyticsReporter.addReport(report);
				if (shouldSendReports(report)) {
					// A KANDY_CONNECTED trigger asks the store for getReport(true); every other
					// trigger uses getReport(false).
					sendReports( report.getClientAction() == ClientAction.KANDY_CONNECTED ? true : false);
				}
			}

		};

        executor.submit(reportRunnable);

	}

	@Override
	protected void sendReports(final boolean isAppLaunch) {

		Runnable sendReport = new Runnable() {
			@Override
			public void run() {
				// While a previous POST is in flight, this attempt returns without re-queuing;
				// nothing is cleared, so the stored reports wait for a later trigger.
				if (sending) {
					KandyLog.logDebug(serviceTag, "sendReport:Analytics report was not sent since it is already sending other report");
					return;
				}

				final JSONObject jsonObject = store.getReport(isAppLaunch);

				if (jsonObject == null) {
					KandyLog.logDebug(serviceTag, "sendReport:Analytics report did not send since there is nothing to send");
					return;
				}

				final VoidCallback callback = new VoidCallback() {
					@Override
					public void onResult() {
						KandyLog.logDebug(serviceTag, "sendReport:Request successfully sent");
						try {
							// Only call reports whose uniqueIds were in the sent batch are
							// cleared. Reports stored while the request ran stay for the next
							// send.
							AnalyticsReporter.clearReports(extractUniqueIds(jsonObject));
						} catch (JSONException e) {
							KandyLog.logDebug(serviceTag, "sendReport:JSONException occurs when call trying to remove from call report, reason:" + e.toString());
						}

						sending = false;
					}

					@Override
					public void handleEvent(int status, String errorMessage) {
						KandyLog.logError(serviceTag, "sendReport:Request failed to sent." + " responseCode:" + status +
									" , errorMessage:" + errorMessage);
						sending = false;
					}
				};  

				final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

				// Without a user token the failure callback runs directly with a local status, and
				// no request is made.
				if (accessToken == null) {
					KandyLog.logError("KandyAnalyticsReportCoreService",
							"sendAnalyticsReport:  invalid accessToken");
					callback.handleEvent(2003,
							" invalid accessToken");
					return;
				}

                // Set before the asynchronous POST so the flag covers the whole request, until one
                // of the callbacks above resets it.
                sending = true;
                KandyLog.logVerbose(serviceTag, "sendReport: Http Request creating for report:\n" + jsonObject.toString());
                final QueryParams nameValue = HttpQueryBuilder.withKey(accessToken);

                UrlBuilder urlBuilder = new UrlBuilder();
                urlBuilder.appendRoot().users().generalReport();
                // POSTs the batch as the body to apiBaseUrl plus the users general-report path,
                // with the token as query parameters, on the low-priority HTTP executor.
                HttpRequestHelper.executeAsync(HttpRequestExecutor.ExecutorType.LOW_PRIORITY,
                        NetworkTypes.HttpMethod.POST,
                        KandyGlobalSettings.getInstance().apiBaseUrl,
                        urlBuilder.build(),
                        nameValue, jsonObject, new DefaultResponseHandler(callback));

			}
		};

			// Queued behind the current add task on the single-thread executor rather than run
			// inline.
			executor.submit(sendReport);
	}

	@Override
	public JSONObject toJson() {
		
		// When no header is cached, a fresh one is built from device and session state on each
		// call.
		if (header == null) {
			return buildReportHeader();
		} else { 
			return header;
		}
	}

	@Override
	protected boolean shouldSendReports(final AnalyticsReport report) {
		// Runs on every report; for KANDY_INITIALIZE it may queue termination reports before this
		// method returns.
		boolean appCrashed = checkCrashedReports(report);
		Boolean removeEvent = false;
		int forAppCrash = 0;

		try {
			if (report.getClientAction() == ClientAction.CALL_STATE_CHANGED) {
				// serialize rebuilds the payload from its text, so an enum stored under callState
				// comes back as its toString() string, which is the form the comparison below
				// expects.
				JSONObject obj = report.serialize();
				if (obj.has("callState") && obj.get("callState").equals(CallState.TERMINATED.toString())) {
					removeEvent = true;
				} else {
					KandyLog.logDebug(serviceTag, "shouldSendReports: Call state is null or not TERMINATED:\n" + report.toString());
					removeEvent = false;
				}
			} else {
				removeEvent = false;
			}

			// on connect, send if a terminated call is still pending in the stored reports
			if (report.getClientAction() == ClientAction.KANDY_CONNECTED) {
				// Substring search over each call's callEvents text: any mention of TERMINATED
				// anywhere in those events forces a send on connect. A missing array or key ends
				// the search through the catch below.
				JSONArray callReportArray = store.getReport(false).getJSONArray("callsReports");
				for (int i = 0; i < callReportArray.length(); i++) {
					if (callReportArray.getJSONObject(i).getJSONArray("callEvents").toString()
							.contains(CallState.TERMINATED.toString())) {
						forAppCrash = 1;
						break;
					}
				}
			}
		} catch (JSONException e) {
			KandyLog.logError(serviceTag, "shouldSendReports:Call state of call could not be compared " + e.getMessage());
		}

		// True after crash recovery on initialize, for a terminated call pending at connect, or
		// for a CALL_STATE_CHANGED report in state TERMINATED; any other report is only stored.
		if (appCrashed || (forAppCrash == 1)) {
			return true;
		} else if (removeEvent) {
			return true;
		} else {
			return false;
		}
	}
}
