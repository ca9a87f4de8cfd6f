/*
 * Turns WebRTC stats reports into four trace-level log blocks: active candidate-pair connection
 * stats, video bandwidth estimation, outgoing video SSRC stats and incoming video SSRC stats.
 * Reports arrive either through parse, which logs a warning and returns on a null array, or
 * through the StatsObserver callback onComplete, and both hand the array to printLogs. printLogs
 * sorts each report into one category, looks its values up by name and appends "name=value" lines
 * to that category's builder. It then logs all four blocks together, and nothing is kept between
 * calls.
 */
package com.ixroto.mobile.core.webrtc.report;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class ReportParser implements StatsObserver
{
    private static String TAG = "WebRTC.ReportParser";

    /**
     * Keys printed for the active candidate pair, in this order; a key absent from the report is
     * printed with the value null.
     */
    private static final String[] connectionStatKeys = new String[] {
            "bytesReceived",
            "bytesSent",
            "packetsSent",
            "googLocalAddress",
            "googLocalCandidateType",
            "googRemoteAddress",
            "googRemoteCandidateType",
            "packetsDiscardedOnSend"};

    /**
     * Keys printed for each outgoing video SSRC report; "goog" is stripped when printed, so
     * googAvgEncodeMs appears as AvgEncodeMs.
     */
    private static final String[] videoSendStatKeys = new String[] {
            "googCodecName",
            "bytesSent",
            "packetsLost",
            "packetsSent",
            "transportId",
            "googAvgEncodeMs",
            "googFrameHeightSent",
            "googFrameWidthSent",
            "googFrameRateSent"
    };

    /**
     * Keys printed for each incoming video SSRC report, with "goog" stripped in the same way.
     */
    private static final String[] videoRecvStatKeys = new String[] {
            "bytesReceived",
            "packetsLost",
            "packetsReceived",
            "transportId",
            "googDecodeMs",
            "googFrameHeightReceived",
            "googFrameWidthReceived",
            "googFrameRateReceived",
            "googFrameRateDecoded",
            "googTrackId"
    };

    /**
     * Flattens the report's values into a name-to-value map; if a name repeats, the later value
     * wins.
     */
    private static Map<String, String> getReportMap(StatsReport report)
    {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values)
        {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    public static void parse(StatsReport[] reports)
    {
        if (reports == null)
        {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "Since RTCP Report object is NULL, could not be parsed.");
            return;
        }
        printLogs(reports);
    }

    private static void printLogs(StatsReport[] reports)
    {
        StringBuilder bweBuilder = new StringBuilder();
        StringBuilder connBuilder = new StringBuilder();
        StringBuilder videoSendBuilder = new StringBuilder();
        StringBuilder videoRecvBuilder = new StringBuilder();

        // Each report goes to at most one branch, tested in order. An ssrc report whose id holds
        // neither "send" nor "recv" still reaches the bweforvideo and googCandidatePair checks.
        for (StatsReport report : reports)
        {
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send"))
            {
                Map<String,String> reportMap = getReportMap(report);
                String trackId = reportMap.get("googTrackId");
                // Only outgoing reports whose googTrackId contains SPDRSTRMv0 are logged; the null
                // check covers reports without a track id.
                if (trackId != null && trackId.contains("SPDRSTRMv0"))
                {
                    videoSendBuilder.append("------------------------------------\n");
                    videoSendBuilder.append(report.id + "\n");
                    for (String key : videoSendStatKeys)
                    {
                        // replace removes every "goog" in the key, not just a leading one.
                        String parsedKey = key.replace("goog", "");
                        String value = reportMap.get(key);
                        videoSendBuilder.append(parsedKey);
                        videoSendBuilder.append("=");
                        videoSendBuilder.append(value);
                        videoSendBuilder.append("\n");
                    }
                }
            }
            else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv"))
            {
                Map<String,String> reportMap = getReportMap(report);
                // The received frame width is the filter here: incoming reports without
                // googFrameWidthReceived are skipped, and the variable holds that width, not a
                // track id.
                String trackId = reportMap.get("googFrameWidthReceived");
                if (trackId != null) {
                    videoRecvBuilder.append("------------------------------------\n");
                    videoRecvBuilder.append(report.id + "\n");
                    for (String key : videoRecvStatKeys) {
                        String parsedKey = key.replace("goog", "");
                        String value = reportMap.get(key);
                        videoRecvBuilder.append(parsedKey);
                        videoRecvBuilder.append("=");
                        videoRecvBuilder.append(value);
                        videoRecvBuilder.append("\n");
                    }
                }
            }
            else if (report.id.equals("bweforvideo"))
            {
                getReportMap(report);
                bweBuilder.append("------------------------------------\n");
                bweBuilder.append(report.id + "\n");
                // Unlike the other categories, every value of this report is printed in report
                // order rather than a fixed key list.
                for (StatsReport.Value value : report.values)
                {
                    // Strips "goog" and "Available" from the name, so googAvailableSendBandwidth
                    // prints as SendBandwidth.
                    String name = value.name.replace("goog", "").replace("Available", "");
                    bweBuilder.append(name);
                    bweBuilder.append("=");
                    bweBuilder.append(value.value);
                    bweBuilder.append("\n");
                }
            }
            else if (report.type.equals("googCandidatePair"))
            {
                Map<String, String> reportMap = getReportMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only the pair marked active is logged; the flag is compared as the string
                // "true".
                if (activeConnection != null && activeConnection.equals("true"))
                {
                    connBuilder.append("------------------------------------\n");
                    connBuilder.append(report.id + "\n");
                    for (String key : connectionStatKeys)
                    {
                        String parsedKey = key.replace("goog", "");
                        String value = reportMap.get(key);
                        connBuilder.append(parsedKey);
                        connBuilder.append("=");
                        connBuilder.append(value);
                        connBuilder.append("\n");
                    }
                }
            }
        }

        // Each block gets a closing separator even when no report matched, so an empty category
        // logs a single dashed line.
        connBuilder.append("------------------------------------\n");
        bweBuilder.append("------------------------------------\n");
        videoSendBuilder.append("------------------------------------\n");
        videoRecvBuilder.append("------------------------------------\n");

        // The four blocks are logged in a fixed order (connection, bandwidth, send, receive), once
        // per reports array.
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Connection Statistics:\n" + connBuilder.toString());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "BWE Video Statistics:\n" + bweBuilder.toString());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Video Send Statistics:\n" + videoSendBuilder.toString());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Video Receive Statistics:\n" + videoRecvBuilder.toString());
    }

    /**
     * Called by the WebRTC library with the results of a stats request.
     */
    @Override
    public void onComplete(StatsReport[] reports)
    {
        printLogs(reports);
    }
}
