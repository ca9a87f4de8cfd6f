/*
 * Backs the call service with REST call forwarding and a telephony-based activity check, through
 * one lazily created instance. startCallForward needs a user access token and builds a query with
 * call_id and uniqueId. It then sends an asynchronous GET to the users/calls/forward path, and
 * CallForwardAckHandler reports the reply to the given CallForwardResponseHandler.
 */
package com.ixroto.kandy.chat.service;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.VideoSettings;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.call.core.BaseCallService;
import com.ixroto.kandy.call.core.forward.CallForwardAckHandler;
import com.ixroto.kandy.call.core.forward.CallForwardResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.telephony.TelephonyInfo;

/**
 * Serves startCallForward and isActive. The createCall methods, forwardCall, updateCallState, getCallConfig and
 * onMissedCall always throw UnsupportedOperationException.
 */
public final class KandyCallService extends BaseCallService {

    private static KandyCallService instance;

    @Override
    public final void startCallForward(String uri, String forwardingNumber,
            CallForwardResponseHandler callback) {
        // The uri argument is logged as the call_id, matching how it is sent below.
        KandyLog.logDebug("KandyCallCoreServices", "forwardACK call_id: " + uri);

        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        // Unlike the address book and billing services, a missing token here is reported with code
        // 2003.
        if (accessToken == null) {
            KandyLog.logError("KandyCallCoreServices", "forwardACK:  invalid accessToken");
            if (callback != null) {
                callback.handleEvent(2003,
                        " invalid accessToken");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        // With a null uri, neither parameter is set and only the key is sent. Otherwise uniqueId
        // falls back to uri when forwardingNumber is null or empty. For example, uri "c1" with
        // forwardingNumber "" sends call_id=c1 and uniqueId=c1, while forwardingNumber "n2" sends
        // uniqueId=n2.
        if (uri != null) {
            queryParams.put("call_id",uri);
            queryParams.put("uniqueId",
                    !TextUtils.isEmpty(forwardingNumber) ? forwardingNumber : uri);
        }

        // apiBaseUrl supplies the host; UrlBuilder supplies the relative forward path, rebuilt on
        // every call.
        String url = KandyGlobalSettings.getInstance().apiBaseUrl;
        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.appendRoot().users().calls().forward();

        HttpRequestHelper.getAsync(url, urlBuilder.build(), queryParams,
                new CallForwardAckHandler(callback));
    }

    private KandyCallService() {
        KandyLog.logDebug("KandyCallCoreServices", "initialize KandyCallCoreServices");
    }

    /**
     * Synchronized lazy creation; KandyProvider returns this instance from getDomainHandlers.
     */
    public static synchronized KandyCallService getInstance() {
        if (instance == null) {
            instance = new KandyCallService();
        }
        return instance;
    }

    @Override
    public final IncomingCall createCall(UserUri caller, UserUri callee) {
        // Throws at once with no message, so a caller reaching it through the provider gets an
        // unchecked exception instead of a call.
        throw new UnsupportedOperationException();
    }

    @Override
    public final IncomingCall createCallWithOptions(UserUri caller, UserUri callee, StartCallMode options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final IncomingCall createCallByUri(UserUri caller, String number, PrivacyMode privacyMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void forwardCall(UserUri uri, String callId, String info, CallListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void updateCallState(IncomingCallMessage event, VoidCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isActive() {
        // Answers from the phone's call state. This class does not track calls itself.
        return TelephonyInfo.getInstance().isInCall();
    }

    @Override
    public final VideoSettings getCallConfig() {
        // The request is logged before the exception is thrown, so each attempt still leaves a
        // debug trace.
        KandyLog.logDebug("KandyCallCoreServices", "getSettings");
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onMissedCall(MissedCall missedCall) {
        throw new UnsupportedOperationException();
    }
}
