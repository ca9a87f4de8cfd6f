/*
 * Singleton that registers the device's push token with the server and processes incoming push
 * payloads. submitRequest checks the access token, the session device ID and the notification
 * type, then POSTs a credentials body built by buildPushCredentialsBody. initialize acquires a
 * shared partial wake lock and validates the data map step by step. It then parses the message
 * into a KandyEvent, records it for analytics, copies any fresh access token from the event into
 * the session, SDK configuration and cached login, and hands the event to the config's onEvents.
 * Each early return in initialize releases the wake lock, and so do both final branches.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.events.model.KandyEvent;
import com.ixroto.kandy.api.services.push.NotificationType;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.events.model.PushProvider;
import com.ixroto.kandy.events.model.PushType;
import com.ixroto.kandy.base.handler.BaseHandler;
import com.ixroto.kandy.base.push.PushMessageFactory;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushService extends BaseHandler {

    /**
     * The singleton instance object
     */
    private static PushService instance = null;
    /**
     * Static and created once, from the first Context passed to initialize; each acquire in
     * initialize is paired with one release on its return paths.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private PushService() {
        KandyLog.logDebug("KandyPushCoreService", "initialize KandyPushCoreService");
    }

    /**
     * Gets singleton instance object.
     *
     * @return the instance object
     */
    public static synchronized PushService getInstance() {
        if (instance == null) {
            instance = new PushService();
        }
        return instance;
    }

    /**
     * Registers the push registration ID. Validation runs in order: token (10510), session device
     * ID (10501), then notification type (2003). The first failure ends the call without a
     * request.
     */
    @Override
    public final void submitRequest(String registrationId, String notificationType, VoidCallback listener) {
        // The registration ID is masked in the log, which records only whether it is null.
        KandyLog.logDebug("KandyPushCoreService", "sendPushCredentials: registrationId: " + (registrationId == null ? "null" : "<hidden>"));

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyPushCoreService",
                    "sendPushCredentials(String, KandyResponseListener):  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // get device id
        String deviceId = KandyCore.getInstance().getStateManager().getSession().getDeviceId();

        if (deviceId == null) {
            KandyLog.logError("KandyPushCoreService",
                    "sendPushCredentials(String, KandyResponseListener):  invalid device ID");
            if (listener != null) {
                listener.handleEvent(10501, "invalid device ID");
            }
            return;
        }
        if (notificationType == null) {
            KandyLog.logError("KandyPushCoreService",
                    "sendPushCredentials(String, KandyResponseListener):  invalid notification type");
            if (listener != null) {
                listener.handleEvent(2003, "invalid notification type");
            }
            return;
        }
        QueryParams urlParams = HttpQueryBuilder.withKey(accessToken);

        // The same client_sw_version value goes into the query here and into the body built by
        // buildPushCredentialsBody.
        urlParams.putInt("client_sw_version", 661);
        // client_sw_type is the platform string from the device info provider.
        urlParams.put("client_sw_type", DeviceInfo2.getInstance().getDeviceInfo().getPlatform());

        // build body
        JSONObject body = buildPushCredentialsBody(registrationId, notificationType);
        // send request
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, SdkConfig.sdkVersion + "/devices/credentials/push",
                urlParams, body, new DefaultResponseHandler(listener));
    }

    /**
     * Processes one incoming push message whose payload is in dataMap; param is used only to
     * obtain the PowerManager.
     */
    @Override
    public final void initialize(Context param, Map<String, String> dataMap, VoidCallback listener) {

        KandyLog.logDebug("KandyPushCoreService", "handlePushNotification: intent: " + dataMap);

        // get a wake lock, stays on while processing the message
        if (wakeLock == null) {
            // Created on first use and reused by later pushes; PARTIAL_WAKE_LOCK keeps the CPU
            // running while the screen can be off.
            wakeLock = ((PowerManager) param.getSystemService(Context.POWER_SERVICE)).
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kandy_gcm_wake_lock");
        }
        // Acquired before any check so the device stays awake through parsing and dispatch, which
        // is why each branch below releases it before returning.
        wakeLock.acquire();
        // check for proper config
        if (getConfig() == null) {
            wakeLock.release();
            KandyLog.logError("KandyPushCoreService",
                    "handlePushNotification: SDK isn't initialized, make sure you call Kandy.initialize API");
            if (listener != null) {
                listener.handleEvent(1006,
                        "SDK isn't initialized, make sure you call Kandy.initialize API");
            }
            return;
        }
        // check for data
        if (dataMap == null) {
            wakeLock.release();
            KandyLog.logError("KandyPushCoreService",
                    "handlePushNotification: intent data is null");
            if (listener != null) {
                listener.handleEvent(2002, "intent data is null");
            }
            return;
        }
        // check data
        if (!dataMap.containsKey("message")) {
            // Only maps with a message key go further; any other map releases the lock and is
            // reported with 2002.
            wakeLock.release();
            KandyLog.logWarn("KandyPushCoreService",
                    "handlePushNotification:  message not found. this notification isn't from Kandy servers ");
            if (listener != null) {
                listener.handleEvent(2002,
                        "this notification isn't from Kandy servers, ignore it. ");
            }
            return;
        }
        // check for proper Kandy format
        JSONObject messageJsonObject;
        try {
            String message = dataMap.get("message");
            // The message value must be a JSON object string; any parse failure is treated like a
            // notification from another sender.
            messageJsonObject = new JSONObject(message);
        } catch (JSONException e) {
            wakeLock.release();
            KandyLog.logWarn("KandyPushCoreService",
                    "handlePushNotification:  this notification isn't from Kandy servers, ignore it. " +
                            e.getLocalizedMessage(), e);
            if (listener != null) {
                listener.handleEvent(2002,
                        "this notification isn't from Kandy servers, ignore it. " + e.getLocalizedMessage());
            }
            return;
        }

        // get the push type
        String pushTypeStr = dataMap.get("pushType");
        KandyLog.logDebug("KandyPushCoreService",
                "handlePushNotification:  received push type: " + pushTypeStr);

        // A missing or empty pushType defaults to "2". A non-numeric value is rejected like a
        // malformed message.
        PushType pushType;
        try {
            pushType = PushType.fromInt(Integer.parseInt(!TextUtils.isEmpty(pushTypeStr) ? pushTypeStr : "2"));
        } catch (NumberFormatException e) {
            wakeLock.release();
            KandyLog.logWarn("KandyPushCoreService",
                    "handlePushNotification:  invalid push type, ignore it. " +
                            e.getLocalizedMessage(), e);
            if (listener != null) {
                listener.handleEvent(2002,
                        "invalid push type, ignore it. " + e.getLocalizedMessage());
            }
            return;
        }
        // The factory builds an event from the JSON, the push type and the GCM provider; a null
        // result is reported with 1005 and nothing is dispatched.
        KandyEvent kandyEvent = (KandyEvent) PushMessageFactory.createEventWithHandlers(messageJsonObject, pushType, PushProvider.GCM);
        if (kandyEvent == null) {
            wakeLock.release();
            KandyLog.logWarn("KandyPushCoreService",
                    "handlePushNotification:  this notification isn't from Kandy servers, SDK ignore it");
            if (listener != null) {
                listener.handleEvent(1005, "this notification isn't from Kandy servers, SDK ignore it");
            }
            return;
        }

        // Notify analytics about push action
        ClientAction clientAction = ClientAction.fromPushEvent(kandyEvent);
        // Every push except a call wakeup message is recorded as a PUSH analytics report.
        if (clientAction != ClientAction.CALL_RECEIVE_WAKEUP_MESSAGE) {
            AnalyticsReport report = new AnalyticsReport(
                    ReportType.PUSH, ClientAction.fromPushEvent(kandyEvent));
            KandyCore.getInstance();
            ReportCoreService.getInstance().addReport(report);
        }

        // received passive message
        KandyLog.logDebug("KandyPushCoreService",
                "handlePushNotification:  passive type: " + pushType + " type: " + kandyEvent.getContentType());

        // onEvents takes a list, so the single event is wrapped in a one-element list.
        ArrayList<OutgoingMessage> list = new ArrayList<>(1);
        list.add(kandyEvent);
        // update access token
        final String freshAccessToken = kandyEvent.getUserAccessToken();
        // A push can carry a newer user access token. When it does, the token replaces the one in
        // the session, the Spidr access configuration and the cached login, so later requests and
        // a restored login use it.
        if (freshAccessToken == null) {
            KandyLog.logVerbose("KandyPushCoreService", "updateAccessToken: accessToken is NULL");
        } else {
            KandyLog.logDebug("KandyPushCoreService", "updateAccessToken:  ");
            // in memory cached
            KandyCore.getInstance().getStateManager().getSession().setAccessToken(freshAccessToken);
            KandyCore.getInstance().getComponents().getSpidrModule().getAccessSettings().getConfiguration().setKandyToken(freshAccessToken);
            // update the cached login data
            JSONObject cachedLogInObject = KandyCore.getInstance().getStateManager().getCachedLogin();
            if (cachedLogInObject != null) {
                try {
                    // Only an existing user_access_token entry is overwritten, but the cached
                    // object is saved back even when the key is absent.
                    if (cachedLogInObject.has("user_access_token")) {
                        cachedLogInObject.put("user_access_token", freshAccessToken);
                    }
                    KandyCore.getInstance().getStateManager().setCachedLogin(cachedLogInObject);

                    KandyLog.logDebug("KandyPushCoreService",
                            "updateAccessToken: cached updated ");
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyPushCoreService",
                            "updateAccessToken:  " + e.getLocalizedMessage());
                }
            }
        }

        // notify relevant service that a passive event was received
        if (getConfig() != null) {
            // The config is checked a second time before dispatch, and the wake lock is released
            // only after onEvents returns.
            getConfig().onEvents(list, listener);
            wakeLock.release();

        } else {
            wakeLock.release();
            KandyLog.logError("KandyPushCoreService",
                    "handlePushNotification: SDK isn't initialized, make sure you call Kandy.initialize API");
            if (listener != null) {
                listener.handleEvent(1006,
                        "SDK isn't initialized, make sure you call Kandy.initialize API");
            }
        }

    }

    /**
     * Builds {"push_platform": ..., "client_sw_version": 661, "credentials": {"token",
     * "notificationType", "bundle_id"}}. When notificationType matches FCM ignoring case,
     * push_platform is the device platform: "fcm" becomes the platform string, while any other
     * type is sent unchanged. A JSONException is logged and the partly filled body is returned.
     */
    private static JSONObject buildPushCredentialsBody(String token, String notificationType) {
        KandyLog.logDebug("KandyPushCoreService", "buildBodyForsendPushCredentials: ");
        // build body
        JSONObject body = new JSONObject();
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("token", token);

            if (!TextUtils.isEmpty(null)) {
                credentials.put("notification_user_id", null);
            }
            credentials.put("notificationType", notificationType);
            credentials.put("bundle_id", DeviceInfo2.getInstance().getDeviceInfo().getPackageName());

            String pushPlatformFromTheUser = NotificationType.FCM.toString();
            String pushPlatformToSubmit = notificationType;

            if (pushPlatformFromTheUser.equalsIgnoreCase(notificationType)) {
                pushPlatformToSubmit = DeviceInfo2.getInstance().getDeviceInfo().getPlatform();
            }

            body.put("push_platform", pushPlatformToSubmit);
            body.put("client_sw_version", 661);
            body.put("credentials", credentials);
        } catch (JSONException e) {
            KandyLog.logError("KandyPushCoreService",
                    "buildBodyForsendPushCredentials:  " + e.getLocalizedMessage(), e);
        }
        return body;
    }


}
