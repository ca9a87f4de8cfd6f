package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps analytics reports in the stored configuration under "callsReports" (an object keyed by
 * uniqueId) and "otherReports" (an array), and builds the payload to send from them.
 */
final class AnalyticsReporter {

    /**
     * Tag for log lines
     */
    private final String tag = "KandyAnalyticsReporter";

    /**
     * Base data copied into each built report
     */
    private JsonSerializable sessionInfo;

    AnalyticsReporter(JsonSerializable sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Reads the call reports from the stored configuration
     * @return stored call reports, or an empty object when there are none
     * @throws JSONException
     */
    private static JSONObject getCallsReports() throws JSONException {

        JSONObject configurationObject = Kandy.getConfigService().toJson();

        try {
            // A missing key makes get throw JSONException, so the first read yields an empty
            // object.
            return (JSONObject) configurationObject.get("callsReports");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores a report. Reports with a uniqueId are merged into the call reports, all others are appended to the other reports
     * @param report Report to store
     */
    public static void addReport(AnalyticsReport report) {

        JSONObject reportObject = report.serialize();

        try {
            if(reportObject.has("uniqueId")) {
                //Get jsonObject with all stored call reports
                JSONObject callsReportsJson = getCallsReports();

                String reportUniqueId = reportObject.getString("uniqueId");

                JSONObject reportFromCache = null;
                if(callsReportsJson.has(reportUniqueId)) {
                    reportFromCache = callsReportsJson.getJSONObject(reportUniqueId);
                }

                String reportType = reportObject.getString("reportType");

                if(reportFromCache != null) {
                    //Get callEvents array from corresponding call report
                    JSONArray callEventsArray = reportFromCache.getJSONArray("callEvents");

                    //Process each key of the new call event object
                    for(Iterator<String> iter = reportObject.keys(); iter.hasNext();) {
                        String key = iter.next();
                        boolean valuesAreEquals = false;

                        //Key exists on the stored call report
                        if(reportFromCache.has(key)) {
                            // Values are compared by their string form. A value the call report
                            // already holds is dropped from the new event.
                            if(reportFromCache.get(key).toString().equals(reportObject.get(key).toString())){
                                iter.remove();
                                continue;
                            } else {
                                valuesAreEquals = false;

                                //Value differs - move the call level value down into every call event
                                for(int j = 0; j < callEventsArray.length(); j++) {
                                    JSONObject callEventObject = callEventsArray.getJSONObject(j);
                                    callEventObject.put(key, reportFromCache.get(key));
                                }
                                reportFromCache.remove(key);
                            }
                        } else {

                            valuesAreEquals = false;
                            //Check whether the call events that have this key share its value
                            for(int j = 0; j < callEventsArray.length(); j++) {
                                JSONObject callEventObject = callEventsArray.getJSONObject(j);
                                if(callEventObject.has(key) && callEventObject.get(key).equals(reportObject.get(key))) {
                                    valuesAreEquals = true;
                                } else {
                                    valuesAreEquals = false;
                                    break;
                                }
                            }
                        }

                        //For call reports a value shared by all call events moves up to the call report
                        if (valuesAreEquals && reportType.equals(ReportType.CALL.toString())) {
                            reportFromCache.put(key, reportObject.get(key)); //Add common keys for call report
                            iter.remove();
                            for(int i = 0; i < callEventsArray.length(); i++) {
                                callEventsArray.getJSONObject(i).remove(key);
                            }
                        }

                    }

                    //Add new callEvent to callEvents array
                    callEventsArray.put(reportObject);
                } else {
                    JSONObject toPutToSharedPrefs;

                    // A call report starts as a copy of the event with an empty first call event,
                    // any other report is wrapped with the event as callEvents[0] element
                    if(reportType.equals(ReportType.CALL.toString())) {
                        // Copied through its string form, so the stored report shares no structure
                        // with reportObject.
                        toPutToSharedPrefs = new JSONObject(reportObject.toString());
                        toPutToSharedPrefs.put("callEvents", new JSONArray("[{}]"));
                        toPutToSharedPrefs.put("CallEnded", "NO");
                    } else {
                        toPutToSharedPrefs = new JSONObject();
                        toPutToSharedPrefs.put("callEvents", new JSONArray());
                        toPutToSharedPrefs.getJSONArray("callEvents").put(new JSONObject(reportObject.toString()));
                        toPutToSharedPrefs.put("CallEnded", "NO");
                    }

                    //Add call report to callsReports json
                    callsReportsJson.put(reportUniqueId, toPutToSharedPrefs);
                }

                // Only a TERMINATED callState marks the call ended, and getReport(false) sends
                // only ended calls.
                if(reportObject.has("callState")) {
                    if(reportObject.get("callState").equals("TERMINATED")) {
                        callsReportsJson.getJSONObject(reportUniqueId).put("CallEnded", "YES");
                    }
                }
                // The whole call reports object is written back in one save.
                saveCallsReports(callsReportsJson);
            } else {
                //Get jsonArray with the stored other reports
                JSONArray otherReports = getOtherReports();

                otherReports.put(reportObject);
                saveOtherReports(otherReports);
            }
        } catch (JSONException e) {
            // On any JSON error the report is logged and dropped, and nothing is stored.
            KandyLog.logError("KandyAnalyticsReporter", "addReport: Can not add related report, reason : " +  e.toString());
        }
    }

    /**
     * Removes the given call reports and clears all other reports
     * @param uniqueIdsToClear identifiers of the call reports to remove
     * @throws JSONException
     */
    public static void clearReports(List<String> uniqueIdsToClear) throws JSONException {

        // Other reports are always emptied, whatever ids are given, and ids not present are
        // ignored by remove. JSON errors are logged here rather than thrown.
        try {
            JSONObject callReportsJson = getCallsReports();

            for (String uniqueId: uniqueIdsToClear) {
                callReportsJson.remove(uniqueId);
            }
            saveCallsReports(callReportsJson);

            JSONArray otherReportsjson = new JSONArray();
            saveOtherReports(otherReportsjson);
        } catch (JSONException e) {
            KandyLog.logError("KandyAnalyticsReporter", "clear: Can not clear related report, reason : " + e.toString());
        }
    }

    private static void saveOtherReports(JSONArray otherReports) throws JSONException {
        JSONObject configurationObject = Kandy.getConfigService().toJson();

        configurationObject.put("otherReports", otherReports);
        Kandy.getConfigService().fromJson(configurationObject);
    }

    private static void saveCallsReports(JSONObject callsReportsJson) throws JSONException {
        JSONObject configurationObject = Kandy.getConfigService().toJson();

        configurationObject.put("callsReports", callsReportsJson);

        Kandy.getConfigService().fromJson(configurationObject);
    }

    private static JSONArray getOtherReports() {
        JSONObject configurationObject = Kandy.getConfigService().toJson();
        try {
            return (JSONArray) configurationObject.get("otherReports");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Builds a report from the stored call reports and other reports
     * @param isSendAll true - include all call reports, false - include only ended calls
     * @return the built report, or null when there is nothing to report
     */
    public JSONObject getReport(boolean isSendAll) {
        JSONObject resultObject = null;

        JSONArray callsReportsToSendArray = new JSONArray();
        try {
            JSONObject callReportsJson = getCallsReports();

            //Prepare call reports
            if(callReportsJson.length() != 0) {
                if(isSendAll) {
                    // names() is null for an empty object, which the length check above excludes.
                    callsReportsToSendArray = callReportsJson.toJSONArray(callReportsJson.names());
                } else {
                    for(Iterator<String> iterator = callReportsJson.keys(); iterator.hasNext();) {
                        String currentKey = iterator.next();
                        JSONObject currentObject = callReportsJson.getJSONObject(currentKey);
                        // Both creation branches in addReport set CallEnded, so every stored call
                        // report has this key.
                        if(currentObject.get("CallEnded").equals("YES")){
                            callsReportsToSendArray.put(currentObject);
                        }
                    }
                }
            }

            //Get other reports
            JSONArray otherReports = getOtherReports();

            //Check if we have reports to send and prepare result object
            if((!isSendAll || callReportsJson.length() != 0 || otherReports.length() != 0)
                    && (isSendAll || callsReportsToSendArray.length() != 0)) {
                // With isSendAll a report is built when either store is non-empty. Without it, a
                // report is built only when an ended call exists, so other reports alone do not
                // produce one.
                resultObject = new JSONObject();

                if ((sessionInfo != null) && (sessionInfo.toJson() != null)){
                    // Session info is copied through its string form, so the keys added below do
                    // not modify it.
                    resultObject = new JSONObject(sessionInfo.toJson().toString());
                }

                resultObject.put("callsReports", callsReportsToSendArray);
                // Copied, so the result does not share the array read from the configuration.
                resultObject.put("otherReports", new JSONArray(otherReports.toString()));
                resultObject.put("clientTimestamp", new Long(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            KandyLog.logError(tag, "getReport: Can not get related report, reason : " + e.toString());
        }
        return resultObject;
    }
}
