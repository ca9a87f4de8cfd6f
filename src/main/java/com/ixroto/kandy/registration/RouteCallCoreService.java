/*
 * A singleton facade that passes call creation, listener registration, forwarding and call events
 * on to the domain handlers of components that KandyCore returns by ProviderType. Most calls go to
 * the CALL component; startCallForward, isActive and onWaitingVoiceMailCall go to CALL_ROUTING,
 * onGSMCallDisconnected to GSM_CALL, and listener registration goes to both CALL_ROUTING and CALL.
 * Its only own state is a VideoSettings made once in the constructor. Several methods cast the
 * CALL handlers to CallCoreService or CallEventListener, so they throw ClassCastException if that
 * component returns another type.
 */
package com.ixroto.kandy.registration;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallEventListener;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.HoldableCall;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.VideoSettings;
import com.ixroto.kandy.api.services.events.CallAnsweredOnOtherDevice;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.MediaState;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoiceMailStatus;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.call.core.spi.CallService;
import com.ixroto.kandy.call.core.forward.CallForwardResponseHandler;
import com.ixroto.kandy.providers.ProviderType;
import com.ixroto.kandy.call.core2.CallCoreService;

public final class RouteCallCoreService implements CallEventListener, CallService
{
    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static RouteCallCoreService instance;
    private VideoSettings videoSettings;

    private RouteCallCoreService()
    {
        KandyLog.logDebug("RouteCallCoreService", "initialize RouteCallCoreService");
        videoSettings = new VideoSettings();
    }

    /**
     * Static, so the callback can be registered on the CALL component's CallCoreService without
     * creating this facade.
     */
    public static void configure(CallAnsweredOnOtherDevice callback)
    {
        KandyCore.getInstance();
        ((CallCoreService) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers()).onCallAnsweredByOtherDevice(callback);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RouteCallCoreService getInstance()
    {
        if (instance == null)
        {
            instance = new RouteCallCoreService();
        }
        return instance;
    }

    @Override
    public IncomingCall createCall(UserUri user, UserUri callee)
    {
        KandyCore.getInstance();
        return KandyCore.getComponent(ProviderType.CALL).getDomainHandlers().createCall(user, callee);
    }

    @Override
    public IncomingCall createCallWithOptions(UserUri user, UserUri callee,
                                               StartCallMode options)
    {
        KandyCore.getInstance();
        return KandyCore.getComponent(ProviderType.CALL).getDomainHandlers().createCallWithOptions(user, callee, options);
    }

    @Override
    public IncomingCall createCallByUri(UserUri user, String uri, PrivacyMode callMode)
    {
        KandyCore.getInstance();
        return KandyCore.getComponent(ProviderType.CALL).getDomainHandlers().createCallByUri(user, uri, callMode);
    }

    /**
     * A listener is registered with CALL_ROUTING first, then CALL, so it hears events from both;
     * removeListener undoes both in the same order.
     */
    @Override
    public void addListener(CallEventListener listener)
    {
        KandyCore.getInstance().getComponent(ProviderType.CALL_ROUTING).getDomainHandlers().addListener(listener);
        KandyCore.getInstance().getComponent(ProviderType.CALL).getDomainHandlers().addListener(listener);
    }

    @Override
    public void forwardCall(UserUri user, String callId, String destination, CallListener listener)
    {
        KandyCore.getInstance();
        KandyCore.getComponent(ProviderType.CALL).getDomainHandlers()
                 .forwardCall(user, callId, destination, listener);
    }

    @Override
    public void updateCallState(IncomingCallMessage call, VoidCallback callback)
    {
        KandyCore.getInstance();
        KandyCore.getComponent(ProviderType.CALL).getDomainHandlers().updateCallState(call, callback);
    }

    @Override
    public void startCallForward(String origSessionId, String newSessionId,
                                 CallForwardResponseHandler callback)
    {
        // Forwarding by session id goes to CALL_ROUTING, unlike forwardCall, which uses the CALL
        // component.
        KandyCore.getInstance().getComponent(ProviderType.CALL_ROUTING).getDomainHandlers().startCallForward(
                origSessionId, newSessionId, callback
        );
    }

    @Override
    public boolean isActive()
    {
        KandyCore.getInstance();
        // Reports the CALL_ROUTING component's state, not the CALL component's.
        return KandyCore.getComponent(ProviderType.CALL_ROUTING).getDomainHandlers().isActive();
    }

    /**
     * Returns the same VideoSettings object on every call, so a change made by one caller is seen
     * by all later callers.
     */
    @Override
    public VideoSettings getCallConfig()
    {
        return videoSettings;
    }

    @Override
    public void removeListener(CallEventListener listener)
    {
        KandyCore.getInstance().getComponent(ProviderType.CALL_ROUTING).getDomainHandlers().removeListener(listener);
        KandyCore.getInstance().getComponent(ProviderType.CALL).getDomainHandlers().removeListener(listener);
    }

    @Override
    public Call getCallBySessionId(String sessionId)
    {
        KandyCore.getInstance();
        // Session lookup needs the concrete CallCoreService type, hence the cast.
        return ((CallCoreService) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                        .getCallBySessionId(sessionId);
    }

    @Override
    public void onCallStateChanged(CallState state, Call call)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                 .onCallStateChanged(state, call);
    }

    @Override
    public void onGSMCallConnected(Call call, String callId)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                 .onGSMCallConnected(call, callId);
    }

    @Override
    public void onGSMCallDisconnected(Call call, String callId)
    {
        // Disconnects are sent to GSM_CALL, while connects and incoming GSM calls go to CALL.
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.GSM_CALL).getDomainHandlers())
                 .onGSMCallDisconnected(call, callId);
    }

    @Override
    public void onGSMCallIncoming(Call call, String callId)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                 .onGSMCallIncoming(call, callId);
    }

    @Override
    public void onIncomingCall(HoldableCall call)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers()).onIncomingCall(call);
    }

    /**
     * State of the call's media changed
     *
     * @param call          call to which media state changed
     * @param mediaSettings new media state of the call
     */
    @Override
    public void onMediaStateChanged(Call call, MediaState mediaSettings)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                 .onMediaStateChanged(call, mediaSettings);
    }

    @Override
    public void onMissedCall(MissedCall call)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers()).onMissedCall(call);
    }

    @Override
    public void onVideoStateChanged(Call call, boolean isLocalVideoOn, boolean isRemoteVideoOn)
    {
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL).getDomainHandlers())
                 .onVideoStateChanged(call, isLocalVideoOn, isRemoteVideoOn);
    }

    @Override
    public void onWaitingVoiceMailCall(VoiceMailStatus voiceMailStatus)
    {
        // Voicemail status goes to CALL_ROUTING, the only event handled there.
        KandyCore.getInstance();
        ((CallEventListener) KandyCore.getComponent(ProviderType.CALL_ROUTING).getDomainHandlers()).onWaitingVoiceMailCall(voiceMailStatus);
    }
}
