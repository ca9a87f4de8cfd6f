/*
 * Models a call that is not yet connected: its methods end it locally, reject it on the server,
 * forward it, or place a new call through CallCoreService. The user/uri constructor fills userUri
 * and voipOptions, which answerCall needs; the IncomingCallMessage constructor fills destination,
 * which enableVideo needs. Local endings all pass through handleCallTermination, which records the
 * reason, marks the call TERMINATED, publishes that state and then has CallCoreService drop the
 * call. Results go to the caller's CallListener, mostly with this call as the argument.
 */
package com.ixroto.kandy.chat.service;

import android.hardware.Camera;
import android.text.TextUtils;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.CallStatsListener;
import com.ixroto.kandy.api.services.calls.CallTerminationReason;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.CameraFacing;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.call.core.forward.CallForwardResponseHandler;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.call.core2.CallCoreService;
import com.ixroto.kandy.call.core2.SpidrCall;

public final class SpidrPassiveCall extends SpidrCall
{
    /**
     * Only the user/uri constructor sets this; it stays null for calls built from an
     * IncomingCallMessage. answerCall passes it on for VOIP calls.
     */
    private StartCallMode voipOptions;
    /**
     * Set only by setPstnCallback and read only by the PSTN branch of answerCall, so it is null
     * there unless set first.
     */
    private PrivacyMode pstnCallback;

    /**
     * The caller given to the user/uri constructor; answerCall places the new call from it.
     */
    private UserUri userUri;

    /**
     * Only the IncomingCallMessage constructor sets this. enableVideo forwards the call to it, so it is
     * null for calls built from a user and a uri.
     */
    private String destination;

    /**
     * Rejects the call on the server: with a user access token and a non-empty remote uri it sends
     * an asynchronous DELETE to the users/calls/reject path, otherwise it fails at once with code
     * 60001. Both outcomes go through callListener, which files an analytics report before telling
     * the caller.
     */
    @Override
    public void unhold(final CallListener listener)
    {
        KandyLog.logDebug("SpidrPassiveCall", "reject: ");

        KandyCallService callCoreService = KandyCallService.getInstance();

        CallListener callListener = new CallListener() {
            @Override
            public void onCallUpdated(Call call)
            {
                KandyLog.logDebug("SpidrPassiveCall", "onRequestSucceeded:  ");

                // On success the call is also ended locally with code 9902, so CallCoreService
                // sees it TERMINATED and drops it before the caller's listener runs.
                CallTerminationReason callTerminationReason = new CallTerminationReason
                        (9902, "Rejected by local user");

                AnalyticsReport report = new AnalyticsReport(ReportType.CALL,
                                                             ClientAction.REJECT_CALL_SUCCESS);
                KandyCore.getInstance();
                ReportCoreService.getInstance().addReport(report);

                handleCallTermination(callTerminationReason);

                if (listener != null)
                {
                    listener.onCallUpdated(SpidrPassiveCall.this);
                }
            }

            @Override
            public void onCallFailed(Call call, int responseCode, String errMsg)
            {
                // The failure path records REJECT_CALL_FAIL but does not terminate the call, so it
                // stays known to CallCoreService.
                AnalyticsReport report = new AnalyticsReport(ReportType.CALL,
                                                             ClientAction.REJECT_CALL_FAIL);
                KandyCore.getInstance();
                ReportCoreService.getInstance().addReport(report);
                KandyLog.logError("SpidrPassiveCall", "onRequestFailed:  responseCode: "
                        + responseCode + " error: " + errMsg);

                if (listener != null)
                {
                    listener.onCallFailed(SpidrPassiveCall.this, responseCode, errMsg);
                }
            }
        };

        // Get the access token for user.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // Routing the early failures through callListener rather than the caller's listener means
        // they are also reported to analytics.
        if (accessToken == null)
        {
            KandyLog.logError("KandyCallCoreServices", "rejectKandyCall:  invalid accessToken");

            callListener.onCallFailed(
                    this, 60001,
                    "rejectKandyCall:  missing accessToken"
            );
        }
        else if (this == null || TextUtils.isEmpty(getRemoteUri()))
        {
            KandyLog.logError("KandyCallCoreServices",
                              "rejectKandyCall:  missing Active call or call Id");
            callListener.onCallFailed(
                    this, 60001,
                    "rejectKandyCall:  missing call Id"
            );
        }
        else
        {
            QueryParams params = HttpQueryBuilder.withKey(accessToken);
            // The server identifies the call by the remote uri, sent as call_id next to the token
            // parameter.
            params.put("call_id", getRemoteUri());

            String url = KandyGlobalSettings.getInstance().apiBaseUrl;

            UrlBuilder urlBuilder = new UrlBuilder();
            urlBuilder.appendRoot().users().calls().reject();

            // Completion reaches callListener through RejectCallCallback, which is given
            // the core service and this call.
            HttpRequestHelper.deleteAsync(
                    url, urlBuilder.build(), params, new DefaultResponseHandler(
                            new RejectCallCallback(callCoreService, callListener, this)
                    )
            );
        }
    }

    @Override
    public void sendDtmf(char digit)
    {

    }

    @Override
    public void addStatsListener(CallStatsListener listener)
    {

    }

    /**
     * Ends the call locally with code 9901 and "Reason not provided", with no server request, then
     * reports this call as updated.
     */
    @Override
    public void addCallListener(CallListener listener)
    {
        KandyLog.logDebug("SpidrPassiveCall", "hangup:  ");
        handleCallTermination(new CallTerminationReason(9901, "Reason not provided"));
        if (listener != null)
        {
            listener.onCallUpdated(this);
        }
    }

    @Override
    public void removeCallListener(CallListener listener)
    {

    }

    @Override
    public void addStateListener(CallListener listener)
    {

    }

    @Override
    public void removeStateListener(CallListener listener)
    {

    }

    @Override
    public void addMediaListener(CallListener listener)
    {

    }

    @Override
    public void removeMediaListener(CallListener listener)
    {

    }

    @Override
    public void removeListener(CallListener listener)
    {

    }

    /**
     * Same local ending as addCallListener with code 9901; only the reason text differs.
     */
    @Override
    public void hold(final CallListener listener)
    {
        KandyLog.logDebug("SpidrPassiveCall", "ignore:  ");
        handleCallTermination(new CallTerminationReason(9901, "Ended by local user"));
        if (listener != null)
        {
            listener.onCallUpdated(this);
        }
    }

    /**
     * Places a new call from userUri to callee, choosing the CallCoreService factory by the call's
     * type and passing uniqueId first. A type other than VOIP, SIP_TRUNK or PSTN returns without
     * any call or listener callback.
     */
    @Override
    public void answerCall(final CallListener listener)
    {
        KandyLog.logDebug("SpidrPassiveCall", "establish: ");

        CallListener forwardingListener = new CallListener()
        {
            @Override
            public void onCallUpdated(Call call)
            {
                KandyLog.logDebug("SpidrPassiveCall", "onRequestSucceeded:  ");

                if (listener != null)
                {
                    // Success hands on the call object supplied by the core service, which need
                    // not be this one.
                    listener.onCallUpdated(call);
                }
            }

            @Override
            public void onCallFailed(Call call, int responseCode, String errMsg)
            {
                KandyLog.logError("SpidrPassiveCall",
                                  "onRequestFailed:  kandy call establish finished finish call");
                // The server's code and message become the media state, then the core service
                // drops this call; unlike handleCallTermination, no TERMINATED state change is
                // published here.
                CallTerminationReason reason = new CallTerminationReason(responseCode, errMsg);
                setMediaState(reason);
                CallCoreService.getInstance().handleCallTermination(SpidrPassiveCall.this);

                if (listener != null)
                {
                    listener.onCallFailed(call, responseCode, errMsg);
                }
            }
        };

        // Create the actual call according to the call type
        switch (type)
        {
            case VOIP:
            {
                // Only the VOIP branch uses voipOptions, which is null for calls built from an
                // IncomingCallMessage.
                CallCoreService.getInstance().createVoipCallAsync(uniqueId, userUri, callee,
                                                                  forwardingListener,
                                                                  voipOptions);
                break;
            }
            case SIP_TRUNK:
            {
                CallCoreService.getInstance().createSIPTrunkCallAsync(uniqueId, userUri, callee,
                                                                      forwardingListener);
                break;
            }

            case PSTN:
            {
                // PSTN takes the callee's uri string rather than the UserUri, plus the privacy
                // mode from setPstnCallback.
                CallCoreService.getInstance().createOutCallAsync(uniqueId, userUri, callee.getUri(),
                                                                 pstnCallback, forwardingListener);
                break;
            }
            default:
                return;
        }
    }

    @Override
    public void updateState(CameraFacing cameraMode, Camera.Size previewResolution,
                            VoidCallback callback)
    {

    }

    @Override
    public boolean isLocalVideoOn()
    {
        return false;
    }

    @Override
    public boolean isOnHold()
    {
        return false;
    }

    @Override
    public CameraFacing getCameraFacing()
    {
        return null;
    }

    @Override
    public boolean isOutgoing()
    {
        return false;
    }

    @Override
    public boolean isIncoming()
    {
        return false;
    }

    /**
     * Overwrites uniqueId, which getLocalUri returns and answerCall passes as the first argument
     * of every create call.
     */
    @Override
    public void setDisplayName(String name)
    {
        this.uniqueId = name;
    }

    @Override
    public void transfer(String to, CallListener listener)
    {

    }

    @Override
    public String getLocalUri()
    {
        return this.uniqueId;
    }

    /**
     * Forwards the call from its remote uri to destination; isVideoEnabled is only logged. State
     * becomes ANSWERING before the request, and neither callback changes it afterwards.
     */
    @Override
    public void enableVideo(boolean isVideoEnabled, final CallListener listener)
    {
        KandyLog.logDebug("SpidrPassiveCall",
                          "accept: isVideoEnabled: " + isVideoEnabled + "\t" + callee);

        state = CallState.ANSWERING;

        KandyCore.getInstance().getComponents().getDomainHandlers().startCallForward(
                getRemoteUri(), destination,
                new CallForwardResponseHandler()
                {
                    @Override
                    public void handleEvent(int responseCode, String error)
                    {
                        // Any event delivered here is treated as a failure and passed on with its
                        // response code.
                        KandyLog.logError("SpidrPassiveCall", "onRequestFailed:  " + error);

                        if (listener != null)
                        {
                            listener.onCallFailed(SpidrPassiveCall.this, responseCode, error);
                        }
                    }

                    @Override
                    public void onForwardResult(boolean isSuccessful, String callId)
                    {
                        KandyLog.logDebug("SpidrPassiveCall", "accept: onRequestSuccess:  ");

                        // The listener hears of success whatever isSuccessful and callId hold.
                        if (listener != null)
                        {
                            listener.onCallUpdated(SpidrPassiveCall.this);
                        }
                    }
                }
                                                                                       );
    }

    /**
     * The uri goes to the superclass with a null second argument; user is kept separately because
     * answerCall places the new call from it.
     */
    public SpidrPassiveCall(UserUri user, UserUri uri, StartCallMode voipOptions)
    {
        super(uri, null, voipOptions);
        this.userUri = user;

        this.voipOptions = voipOptions;
        KandyLog.logDebug("SpidrPassiveCall", "Spidr Passive call created");
    }

    /**
     * mediaState and state are set before notifying, so onCallStateChanged listeners already see
     * the reason and TERMINATED; removal by the core service comes last.
     */
    private void handleCallTermination(CallTerminationReason reason)
    {
        KandyLog.logDebug("SpidrPassiveCall", "handleCallTermination: callTerminationReason: "
                + reason);

        this.mediaState = reason;
        state = CallState.TERMINATED;

        CallCoreService.getInstance().onCallStateChanged(CallState.TERMINATED, this);
        CallCoreService.getInstance().handleCallTermination(this);
    }

    public void setPstnCallback(PrivacyMode privacyMode)
    {
        this.pstnCallback = privacyMode;
    }

    public SpidrPassiveCall(IncomingCallMessage call)
    {
        super(call);

        // Kept as a string for startCallForward; a null destination on the message throws here.
        this.destination = call.getDestination().toString();
        KandyLog.logDebug("SpidrPassiveCall", "Spidr Passive call created");
    }
}
