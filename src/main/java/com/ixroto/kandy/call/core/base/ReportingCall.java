/*
 * Lets a call start as a passive delegate announced by a push, with established false, and later
 * be upgraded by setCall to the real SDK call. All queries and commands go to whichever delegate
 * is current. Reports share one snapshot builder, so every report carries the same base fields
 * plus any extras. The reporting flags and unique id are reset on each delegate swap, and reports
 * are only handed to the ReportCoreService singleton.
 */
package com.ixroto.kandy.call.core.base;

import android.content.Intent;
import android.hardware.Camera;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.CallStatsListener;
import com.ixroto.kandy.api.services.calls.CallTerminationReason;
import com.ixroto.kandy.api.services.calls.HoldableCall;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.KandyView;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.stats.StatisticsProvider;
import com.ixroto.kandy.api.services.events.CameraFacing;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.call.core.spi.CallType;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.call.core2.SpidrCall;
import com.ixroto.kandy.chat.service.SpidrPassiveCall;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Call and forwards each operation to it. Many operations also queue a CALL analytics
 * report, built from a snapshot taken after the delegate returns. The HoldableCall and
 * IncomingCall methods cast the delegate, so a delegate without those types throws
 * ClassCastException there.
 */
public class ReportingCall implements HoldableCall, IncomingCall {

    /**
     * Protected so that ExtendedReportingCall can cast it back to its passive type. Every method
     * reads it at call time, so after setCall all operations reach the new object.
     */
    protected Call call;

    /**
     * Sent as uniqueId in every report. It starts as the delegate's local URI and can be replaced
     * through setUniqueId, but setCall overwrites it again.
     */
    private String uniqueCallId;

    /**
     * While this is false, every snapshot carries a spidrCallId entry. Only setSpidrCallIdReported
     * sets it true, and setCall clears it.
     */
    private boolean spidrCallIdReported;

    /**
     * True only when the delegate is a SpidrCall, whether set by the constructor or by setCall.
     * answerCall queues no report while this is false.
     */
    private boolean established;

    /**
     * Set for a call announced from a push before the SDK call exists; it stays set after setCall.
     */
    private boolean passive;

    /**
     * Resolved once during field initialisation, before either constructor body runs, so the
     * wrapper keeps this settings instance for its whole life.
     */
    private AccessSettings pstnConfigManager = KandyCore.getInstance().getComponents().getSettings().getAccessSettings();

    @Override
    public final void addCallListener(CallListener callListener) {
        // The delegate runs first and the report is built afterwards, so an exception thrown by
        // the delegate means no report is queued. The same order holds in every reporting method
        // below.
        call.addCallListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.HANGUP_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void transfer(String s, CallListener callListener) {
        call.transfer(s, callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.TRANSFER_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void removeCallListener(CallListener callListener) {
        call.removeCallListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.HOLD_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void addStateListener(CallListener callListener) {
        call.addStateListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.UNHOLD_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void removeStateListener(CallListener callListener) {
        call.removeStateListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.START_VIDEO, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void addMediaListener(CallListener callListener) {
        call.addMediaListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.STOP_VIDEO, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void removeMediaListener(CallListener callListener) {
        call.removeMediaListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.MUTE, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void removeListener(CallListener callListener) {
        call.removeListener(callListener);
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.UNMUTE, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void sendDtmf(char c) {
        call.sendDtmf(c);
        JSONObject jsonObject = createReportObject();

        try {
            // If adding the tone fails, the error is logged and the report is still queued without
            // the tone.
            jsonObject.put("dtmfTone", c);
        } catch (JSONException e) {
            KandyLog.logError("KandyCall", "DTMF tone could not be added to report object: " + e.getMessage());
        }

        AnalyticsReport report = new AnalyticsReport(ReportType.CALL, ClientAction.SEND_DTMF, jsonObject);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(report);
    }

    @Override
    public final void enableVideo(boolean enable, CallListener callListener) {
        // When the delegate's call type is PSTN, the backup access configuration is applied before
        // video is toggled, so the delegate already runs under it.
        if (getStats() == CallType.PSTN) {
            pstnConfigManager.applyConfiguration(pstnConfigManager.getBackupConfig());
            KandyLog.logWarn("KandyCall", "Setting PSTN configuration for incoming PSTN call");
        }
        ((HoldableCall) call).enableVideo(enable, callListener);

        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.ACCEPT_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void hold(CallListener callListener) {
        ((HoldableCall) call).hold(callListener);

        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.IGNORE_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void unhold(CallListener callListener) {
        ((HoldableCall) call).unhold(callListener);

        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.REJECT_CALL, createReportObject());
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    @Override
    public final void answerCall(CallListener callListener) {
        ((IncomingCall) call).answerCall(callListener);

        // A passive delegate is answered without any report. Otherwise the action comes from the
        // delegate's state after answering. Terminated is checked before connected, so a call that
        // is both takes the first branch, and a call that is neither keeps ESTABLISH_AUDIO_CALL.
        if (established) {
            ClientAction clientAction = ClientAction.ESTABLISH_AUDIO_CALL;
            if (call.isTerminated()) {
                clientAction = ClientAction.ESTABLISH_AUDIO_ONLY_CALL;
            }
            else if (call.isConnected()) {
                clientAction = ClientAction.ESTABLISH_VIDEO_CALL;
            }

            AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, clientAction, createReportObject());
            KandyCore.getInstance();
            ReportCoreService.getInstance().addReport(analyticsReport);
        }
    }

    /**
     * Merges the caller's fields into a fresh snapshot. JSONObject.put replaces an existing key,
     * so passing {"callState":"X"} overrides the snapshot's state. A key that fails to copy is
     * printed and skipped while the others still go through. Null extras give the plain snapshot,
     * which reportCallState relies on.
     */
    public final void reportCallEvent(ClientAction clientAction, JSONObject jsonObject) {
        JSONObject reportObject = createReportObject();

        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String tKey = iterator.next();

                try {
                    reportObject.put(tKey, jsonObject.get(tKey));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, clientAction, reportObject);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);
    }

    /**
     * Builds the base object that every report starts from. A JSONException stops filling at the
     * key that failed, but the partial object is still returned and queued by the caller.
     */
    private JSONObject createReportObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("uniqueId", uniqueCallId);

            // Both ids pair the session's user id with the delegate's local address URI, and
            // isVideoCall decides which of the two is the source.
            jsonObject.put("destinationUserId", isVideoCall() ? Kandy.getSessionService().getSession().getUserId() : getLocalAddress().getUri());
            jsonObject.put("sourceUserId", isVideoCall() ? getLocalAddress().getUri() : Kandy.getSessionService().getSession().getUserId());

            jsonObject.put("callState", getState().toString());
            jsonObject.put("callType", getStats());


            // Both termination keys are added only when the delegate has a reason, so calls that
            // have not ended carry neither.
            if (getTerminationReason() != null) {
                jsonObject.put("terminationReason", getTerminationReason().getReason());
                jsonObject.put("terminationStatusCode", getTerminationReason().getStatusCode());
            }

            if (!spidrCallIdReported) {
                jsonObject.put("spidrCallId", getRemoteUri());
            }
        } catch (JSONException e) {
            KandyLog.logError("KandyCall", "getReportInfo:  JSONException: " + e.toString());
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * A SpidrCall delegate starts established and not yet reported, with its local URI as the
     * unique id.
     */
    public ReportingCall(SpidrCall c) {
        call = c;
        spidrCallIdReported = false;
        established = true;
        uniqueCallId = call.getLocalUri();
    }

    /**
     * spidrCallIdReported keeps its default of false, so passive snapshots also carry spidrCallId.
     * established stays false until setCall runs.
     */
    public ReportingCall(SpidrPassiveCall c) {
        call = c;
        established = false;
        uniqueCallId = call.getLocalUri();
    }

    /**
     * The plain getters and view setters from here on forward straight to the current delegate and
     * queue no report.
     */
    @Override
    public final boolean isSpeakerOn() {
        return call.isSpeakerOn();
    }

    @Override
    public final String getCallId() {
        return call.getCallId();
    }

    @Override
    public final boolean hasHuntGroup() {
        return call.hasHuntGroup();
    }

    @Override
    public final String getHuntAlphatag() {
        return call.getHuntAlphatag();
    }

    public final Call getCall() {
        return call;
    }

    public final String getUniqueId() {
        return uniqueCallId;
    }

    public final boolean isSpidrCallIdReported() {
        return spidrCallIdReported;
    }

    /**
     * Returns the wrapper's own flag, while isEstablished asks the delegate instead.
     */
    public final boolean isEstablished2() {
        return established;
    }

    /**
     * Reports nothing right away. It registers a stats listener, and a CALL_STATE_CHANGED report
     * with the statistics JSON and the duration is queued each time the delegate invokes that
     * listener.
     */
    public final void onCallEnded() {
        call.addStatsListener(new CallStatsListener() {
            @Override
            public final void setStatsListener(StatisticsProvider mediaSettings) {
                KandyLog.logDebug("KandyCall", "callStatusChanged:END_CALL onKandyCallRTPStatisticsReceived: statistics: " + mediaSettings);

                JSONObject jsonObject = createReportObject();

                try {
                    jsonObject.put("callStatistics", mediaSettings.toJson());
                    // Read when the statistics arrive, not when onCallEnded was called.
                    jsonObject.put("duration", getDuration());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.CALL_STATE_CHANGED, jsonObject);
                KandyCore.getInstance();
                ReportCoreService.getInstance().addReport(analyticsReport);
            }
        });
    };

    @Override
    public final String getRemoteUri() {
        return call.getRemoteUri();
    }

    @Override
    public final void setVideoDimensions(int width, int height) {
        call.setVideoDimensions(width, height);
    }

    @Override
    public final void processIntent(Intent intent, VoidCallback callback) {
        call.processIntent(intent, callback);
    }

    @Override
    public final void setLocalView(KandyView view) {
        call.setLocalView(view);
    }

    @Override
    public final void addStatsListener(CallStatsListener statsListener) {
        call.addStatsListener(statsListener);
    }

    @Override
    public final void updateState(CameraFacing state, Camera.Size size, VoidCallback callback) {
        call.updateState(state, size, callback);
    }

    /**
     * Swaps in the SDK call once it exists. The unique id restarts from the new local URI, so
     * reports made before and after the swap can carry different uniqueId values unless
     * setUniqueId is called again afterwards.
     */
    public final void setCall(SpidrCall call) {
        KandyLog.logDebug("KandyCall", "setCall:  " + call.getLocalAddress());
        this.call = call;
        established = true;
        spidrCallIdReported = false;
        uniqueCallId = call.getLocalUri();
    }

    /**
     * Queues a report holding only the snapshot fields.
     */
    public final void reportCallState(ClientAction clientAction) {
        reportCallEvent(clientAction, null);
    }

    @Override
    public final void setDisplayName(String displayName) {
        call.setDisplayName(displayName);
    }

    /**
     * Changed only by setPassive; neither the constructors nor setCall touch it.
     */
    public final boolean isPassive() {
        return passive;
    }

    public final void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * A passive call already reported its early states, so only other calls take the SDK's.
     */
    public final boolean isActivePush() {
        return !passive;
    }

    /**
     * Setting this true drops spidrCallId from later snapshots, until setCall sets it back to
     * false.
     */
    public final void setSpidrCallIdReported(boolean spidrCallIdReported) {
        this.spidrCallIdReported = spidrCallIdReported;
    }

    @Override
    public final String getLocalUri() {
        return call.getLocalUri();
    }

    @Override
    public final void setRemoteView(KandyView view) {
        call.setRemoteView(view);
    }

    /**
     * The override lasts only until the next setCall.
     */
    public final void setUniqueId(String uniqueId) {
        this.uniqueCallId = uniqueId;
    }

    @Override
    public final CallState getState() {
        return call.getState();
    }

    /**
     * Returns the delegate's CallType. createReportObject writes it as callType, and enableVideo
     * tests it for PSTN.
     */
    @Override
    public final CallType getStats() {
        return call.getStats();
    }

    @Override
    public final UserUri getLocalAddress() {
        return call.getLocalAddress();
    }

    @Override
    public final UserUri getRemoteAddress() {
        return call.getRemoteAddress();
    }

    @Override
    public final String getCallInfo() {
        return call.getCallInfo();
    }

    @Override
    public final Date getStartTime() {
        return call.getStartTime();
    }

    @Override
    public final long getDuration() {
        return call.getDuration();
    }

    @Override
    public final String getTerminationReasonString() {
        return call.getTerminationReasonString();
    }

    /**
     * Forwarded with no report, and needs a HoldableCall delegate just as hold does.
     */
    @Override
    public final void endCall(CallListener callListener) {
        ((HoldableCall) call).endCall(callListener);
    }

    @Override
    public final boolean isIncoming() {
        return call.isIncoming();
    }

    @Override
    public final boolean isOnHold() {
        return call.isOnHold();
    }

    /**
     * Besides answering callers, this decides which user id becomes the source in every snapshot.
     */
    @Override
    public final boolean isVideoCall() {
        return call.isVideoCall();
    }

    @Override
    public final boolean isAudioMuted() {
        return call.isAudioMuted();
    }

    @Override
    public final boolean isConnected() {
        return call.isConnected();
    }

    @Override
    public final boolean isTerminated() {
        return call.isTerminated();
    }

    @Override
    public final boolean isEstablished() {
        return call.isEstablished();
    }

    @Override
    public final boolean isLocalVideoOn() {
        return call.isLocalVideoOn();
    }

    @Override
    public final CallTerminationReason getTerminationReason() {
        return call.getTerminationReason();
    }

    @Override
    public final boolean isOutgoing() {
        return call.isOutgoing();
    }

    @Override
    public final KandyView getLocalView() {
        return call.getLocalView();
    }

    @Override
    public final KandyView getRemoteView() {
        return call.getRemoteView();
    }

    @Override
    public final Map<String, String> getCustomHeaders() {
        return call.getCustomHeaders();
    }

    @Override
    public final CameraFacing getCameraFacing() {
        return call.getCameraFacing();
    }

    @Override
    public final boolean isHeld() {
        return call.isHeld();
    }

    /**
     * Like every getter here, it reads the current delegate, so its value can change after
     * setCall.
     */
    @Override
    public final String getCallTag() {
        return call.getCallTag();
    }

}
