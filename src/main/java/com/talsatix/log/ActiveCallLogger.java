/*
 * Shows live call debugging text on a set of TextViews, fed by call, connection, registration, GSM
 * and network-quality callbacks. attachView binds the views and paints the current state.
 * detachView binds them again and registers this object with the SDK connection, the call manager
 * and the quality report, and release undoes those registrations. Every text update is posted to
 * its view, and the queued runnable checks the field again, so updates that arrive after begin has
 * cleared the views are dropped. Some helpers append to the existing text and others replace it,
 * and finish empties most of them.
 */
package com.talsatix.log;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.session.ConnectionStatus;
import com.ixroto.kandy.api.a.RegistrationStatus;
import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.IncomingKandyCall;
import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.ixroto.kandy.api.services.calls.TerminationReason;
import com.ixroto.kandy.api.services.d.VoiceMailStatusInfo;
import com.ixroto.kandy.api.services.d.MediaConnectionState;
import com.ixroto.kandy.api.services.d.MissedCallInfo;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.camera.quality.NetworkQualityReport;
import com.talsatix.sdk.KandySdkManager;
import com.talsatix.ui.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class manages the logger process during active calls.
 */

public final class ActiveCallLogger implements CallControl {
    /**
     * Created on the first getInstance call and never cleared, so state carries over between
     * calls.
     */
    private static ActiveCallLogger instance;

    /*
    * The text elements of the logger that will be shown on the screen.
     */
    @Nullable
    private TextView activeCallText;
    /**
     * All view fields stay null until bindViews runs, and become null again after begin. Each
     * setter returns early while its view is null.
     */
    @Nullable
    private TextView callStateText;
    @Nullable
    private TextView connectionStateText;
    @Nullable
    private TextView networkQualityText;
    @Nullable
    private TextView terminationText;
    @Nullable
    private TextView connectivityChangeText;
    @Nullable TextView networkQualityExtendedText;
    @Nullable
    private TextView kandyResponseText;
    @Nullable
    private TextView gsmText;
    @Nullable
    ScrollView scrollView;

    /**
     * The last state written to the call-state view, so repeated callbacks with an unchanged state
     * add no duplicate line.
     */
    @Nullable
    private KandyCallState lastCallState;

    /**
     * Not synchronized: the instance is created on the first call and reused afterwards.
     */
    public static ActiveCallLogger getInstance() {
        if (instance == null) {
            instance = new ActiveCallLogger();
        }

        return instance;
    }

    private ActiveCallLogger() {
    }

    @Override
    public void release() {
        // Matches the three calls made in detachView. The view references are left as they are.
        KandySdk.getConnection().b(this);
        KandyApplication.getInstance().getCallManager().unregisterNotificationListener(this);
        NetworkQualityReport.getInstance().removeListener(this);
    }

    @Override
    public void begin() {
        // Drops every view reference, so both pending runnables and later updates find null and do
        // nothing until views are bound again.
        activeCallText = null;
        callStateText = null;
        connectionStateText = null;
        networkQualityText = null;
        networkQualityExtendedText = null;
        terminationText = null;
        kandyResponseText = null;
        connectivityChangeText = null;
        gsmText = null;
        scrollView = null;
    }

    @Override
    public void finish() {
        // Passing false makes the append helpers overwrite instead of append, so each of these
        // views ends up empty. The connectivity and extended network views are not touched.
        setActiveCallText("");
        setTerminationText("");
        appendCallState("", false);
        appendKandyResponse("", false);
        setNetworkQualityText("");
        appendGsmText("", false);
        appendConnectionState("", false);

        // Cleared so that the first state of the next call is always written, even if it equals
        // the last one shown.
        lastCallState = null;
    }

    @Override
    public boolean isActive() {
        return FeatureConfig.isLogDuringCalls();
    }

    @Override
    public void attachView(View root) {
        // The current state is painted only when root was not null. The audio quality is passed as
        // -1 until onMosReceived supplies a value.
        if (bindViews(root)) {
            KandyApplication.getInstance().getConnectionManager();
            setConnectivityChangeText("Login state: " + FringConnectionManager.getConnectionState().toString());
            showCall(KandyApplication.getInstance().getCallManager().getActiveCall());
            showAudioStats(NetworkQualityReport.getInstance(), -1);
        }
    }

    private boolean bindViews(@Nullable View root) {
        if (root == null) {
            LogManager.logger.error("ActiveCallUiLogger:initLogViewsIn:  rootview is null ");
            return false;
        }

        // A lookup that finds no view leaves its field null, and the matching setter then skips
        // that view.
        activeCallText = (TextView) root.findViewById(R.id.active_call_debug_info_actve_call);
        terminationText = (TextView) root.findViewById(R.id.active_call_debug_info_termination);
        callStateText = (TextView) root.findViewById(R.id.active_call_debug_info_callstate);
        connectionStateText = (TextView) root.findViewById(R.id.active_call_debug_info_connection_state);
        connectivityChangeText = (TextView) root.findViewById(R.id.active_call_debug_info_connectivity_change);
        networkQualityText = (TextView) root.findViewById(R.id.active_call_debug_info_network_quality);
        networkQualityExtendedText = (TextView) root.findViewById(R.id.active_call_debug_network_quality_extented_info);
        kandyResponseText = (TextView) root.findViewById(R.id.active_call_debug_info_kandy_response);
        gsmText = (TextView) root.findViewById(R.id.active_call_debug_info_gsm);
        scrollView = (ScrollView) root.findViewById(R.id.active_call_debug_info_scroller);

        // Returns true for any non-null root, even when some of the ids were not found.
        return true;
    }

    @Override
    public void detachView(View root) {
        // Binds the views from the given root, then hands this object to the SDK connection, the
        // call manager and the quality report. release reverses these steps.
        bindViews(root);

        // register the listeners once the views are bound
        KandySdk.getConnection().a(this);
        KandyApplication.getInstance().getCallManager().registerNotificationListener(this);
        NetworkQualityReport.getInstance().addListener(this);
    }

    @Override
    public void performAction(@Nullable CallAction action) {
        if (action == null)
            return;

        StringBuilder sb = new StringBuilder();
        // Success lines carry a timestamp and end in a newline, and they are appended, so the
        // response view keeps a running history.
        sb.append("Response: " + action.getHuman() + ": Succeeded");
        sb.append(" ").append(SystemUtils.timestamp()).append("\n");

        appendKandyResponse(sb.toString(), true);
    }

    @Override
    public void performAction(@Nullable CallControl.CallAction action, final int code, final String error) {
        if (action == null)
            return;

        StringBuilder sb = new StringBuilder();
        // Failure lines carry the numeric code and the error text in the same appended format.
        sb.append("Response: " + action.getHuman() + "; Failure; code: " + code + "; error: " + error + " ");
        sb.append(" ").append(SystemUtils.timestamp()).append("\n");

        appendKandyResponse(sb.toString(), true);
    }

    private void showCall(@Nullable KandyCall call) {
        if (call == null) {
            return;
        }

        // A terminated call shows only its termination reason, and the active-call block keeps its
        // previous text.
        if (call.c() == KandyCallState.TERMINATED) {
            TerminationReason reason = call.s();

            // Without a reason or a bound termination view, nothing is shown, not even the scroll.
            if (reason == null || terminationText == null) {

                return;
            }

            // The scroll to the bottom is queued on the scroll view, and the runnable checks the
            // field again because begin may have cleared it by then.
            if (scrollView != null) {
                scrollView.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (scrollView != null) {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }
                        });
            }

            setTerminationText("TERMINATION REASON: " + reason.b() + "; " + reason.a());

            return;
        }
        // For calls that are not terminated, the whole active-call block is rebuilt and replaces
        // the previous text on each callback.
        final StringBuilder sb = new StringBuilder();
        sb.append("=ACTIVE CALL=\n");
        sb.append("ID: " + call.a() + "\n");
        sb.append("Type: " + call.d() + "\n");
        sb.append("Direction: " + (call.m() ? "INCOMING" : "OUTGOING") + "\n");

        if (call.e() != null)
            sb.append("Destination: " + call.e().a() + "\n");

        if (call.k()) {
            sb.append("Media receiving: true \n");
        } else {
            sb.append("Media receiving: false \n");
        }

        if (call.l()) {
            sb.append("Media sending: true \n");
            // The resolution line indexes the SDK manager's resolution array with its stored
            // index. It appears only when media is being sent.
            int index = KandySdkManager.getInstance().getResolutionIndex();
            sb.append("Resolution:" + KandySdkManager.getInstance().getResolutions()[index] + "\n");
        } else {
            sb.append("Media sending: false \n");
        }

        setActiveCallText(sb.toString());

        final KandyCallState callState = call.c();
        if (callState != null) {
            // Only a change from lastCallState appends a line. For example, three callbacks whose
            // states are X, X and then Y append two lines.
            if (callState != lastCallState) {
                appendCallState("" + callState + ": " + SystemUtils.timestamp(), true);
                lastCallState = callState;
            }
        }


    }

    private void appendKandyResponse(final String text, final boolean needAppend) {
        if (kandyResponseText == null) {
            return;
        }

        kandyResponseText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (kandyResponseText != null) {
                            // needAppend chooses between concatenating onto the current text and
                            // replacing it. The current text is read when the runnable runs, not
                            // when it was queued.
                            kandyResponseText.setText(needAppend ? kandyResponseText.getText() + text : text);
                        }
                    }
                });
    }

    private void appendGsmText(final String text, final boolean needAppend) {
        if (gsmText == null) {
            return;
        }

        gsmText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (gsmText != null) {
                            gsmText.setText(needAppend ? gsmText.getText() + text : text);
                        }
                    }
                });
    }

    private void setTerminationText(final String text) {
        if (terminationText == null) {
            return;
        }

        terminationText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (terminationText != null) {
                            terminationText.setText(text);
                        }
                    }
                });
    }

    private void setActiveCallText(final String text) {
        if (activeCallText == null) {
            return;
        }

        activeCallText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (activeCallText != null) {
                            activeCallText.setText(text);
                        }
                    }
                });
    }

    private void appendCallState(final String text, final boolean needAppend) {
        if (callStateText == null) {
            return;
        }

        callStateText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callStateText != null) {
                            // A newline goes before each appended state. After finish has set the
                            // text to empty, the first new state therefore follows a blank line.
                            callStateText.setText(needAppend ? callStateText.getText() + "\n" + text : text);
                        }
                    }
                });
    }

    private void appendConnectionState(@Nullable final String text, final boolean needAppend) {
        // A null text is ignored instead of being shown or clearing the view.
        if (text == null) {
            return;
        }

        if (connectionStateText == null) {
            return;
        }

        connectionStateText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (connectionStateText != null) {
                            connectionStateText.setText(needAppend ? connectionStateText.getText() + text : text);
                        }
                    }
                });
    }


    private void setConnectivityChangeText(@Nullable final String text) {
        if (text == null) {
            return;
        }

        if (connectivityChangeText == null) {

            return;
        }

        connectivityChangeText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (connectivityChangeText != null) {
                            connectivityChangeText.setText(text);
                        }
                    }
                });
    }

    @Override
    public void onMosReceived(float mos) {
        // Reads jitter, latency and loss again from the shared report and shows them together with
        // the newly received MOS value.
        showAudioStats(NetworkQualityReport.getInstance(), mos);
    }

    /**
     * A null report shows nothing. Otherwise the summary always replaces the network view, and the
     * detailed view changes only when statistics exist.
     */
    private void showAudioStats(@Nullable NetworkQualityReport report, float audioQuality) {
        if (report == null) {
            return;
        }

        String jitter = "AUDIO_JITTER: " + report.getJitter() + "\n";
        String aveLatency = "AUDIO_AVERAGE_LATENCY: " + report.getAverageLatency() + "\n";
        // Loss is formatted with three decimals, so 1.23456 becomes 1.235. The default locale
        // applies, so the decimal separator may be a comma.
        String pacLoss = "AUDIO_PACKET_LOSS_PERCENTAGE: " + String.format("%.3f", report.getLossPercentage()) + "\n";
        String quality = "AUDIO_QUALITY: " + audioQuality;

        StringBuilder sb = new StringBuilder();
        sb.append("=NETWORK=").append("\n")
                .append(jitter)
                .append(aveLatency)
                .append(pacLoss)
                .append(quality);

        setNetworkQualityText(sb.toString());

        if (report.getStatistics() != null) {
            try {
                // Statistics are rendered as JSON indented by two spaces. A JSONException is only
                // logged and leaves the detailed view unchanged.
                final String text = "=CALL STATISTICS DETAILS=\n" + report.getStatistics().toJson().toString(2);
                if (networkQualityExtendedText != null) {
                    networkQualityExtendedText.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (networkQualityExtendedText != null) {
                                        networkQualityExtendedText.setText(text);
                                    }
                                }
                            });
                }
            } catch (JSONException ex) {
                LogManager.logger.warn("ActiveCallUiLogger:buildNetworkReportQuality Error showing kandy call statistics. error : " + ex);
            }
        }
    }

    private void setNetworkQualityText(final String text) {
        if (networkQualityText == null) {
            return;
        }

        networkQualityText.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (networkQualityText != null) {
                            networkQualityText.setText(text);
                        }
                    }
                });
    }

    @Override
    public void onIncomingCall(IncomingKandyCall call) {
        // Incoming calls, state changes and video changes all redraw from the call object itself.
        // The state shown comes from the call, not from the event arguments.
        showCall(call);
    }

    @Override
    public void onCallStateChanged(KandyCallState eventType, KandyCall call) {
        showCall(call);
    }

    @Override
    public void onVideoStateChanged(KandyCall receivedCall, boolean shouldPauseVideoOnScreen, boolean enableVideo) {
        showCall(receivedCall);
    }


    @Override
    public void a(ConnectionStatus connectionState) {
        // Connection status lines are appended with a timestamp, building a history, while login
        // state below replaces its text.
        final String text = "SPiDR socket connection: " + connectionState;

        appendConnectionState(text + " " + SystemUtils.timestamp() + "\n", true);
    }

    @Override
    public void a(RegistrationStatus state) {
        setConnectivityChangeText("Login state: " + state);
    }


    @Override
    public void onGSMCallIncoming(KandyCall call, String phoneNumber) {
        // Each GSM event appends one line with its phone number. The call argument is not shown.
        StringBuilder sb = new StringBuilder()
                .append("GSM: incoming with number: ")
                .append(phoneNumber)
                .append("\n");

        appendGsmText(sb.toString(), true);
    }

    @Override
    public void onGSMCallConnected(KandyCall call, String phoneNumber) {
        StringBuilder sb = new StringBuilder()
                .append("GSM: connected with number: ")
                .append(phoneNumber)
                .append("\n");

        appendGsmText(sb.toString(), true);
    }

    @Override
    public void onGSMCallDisconnected(KandyCall call, String phoneNumber) {
        StringBuilder sb = new StringBuilder()
                .append("GSM: disconnected with number: ")
                .append(phoneNumber)
                .append("\n");

        appendGsmText(sb.toString(), true);
    }

    /**
     * These callbacks are accepted but produce no output.
     */
    @Override
    public void a(String chatId) {
    }

    @Override
    public void a(JSONObject jsonObjectAudioReport) {
    }

    @Override
    public void b(String text) {
    }

    @Override
    public void c(String text) {
    }

    @Override
    public void d(String text) {
    }

    @Override
    public void onMediaStateChanged(KandyCall call, MediaConnectionState state) {
    }

    @Override
    public void onMissedCall(MissedCallInfo missedCallEvent) {
    }

    @Override
    public void onWaitingVoiceMailCall(VoiceMailStatusInfo voiceMailStatus) {
    }

}
