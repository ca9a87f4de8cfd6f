/*
 * Handles an incoming push given as a string map. It parses the message JSON and push type, holds
 * a shared wake lock, and starts the application managers. It drops the push unless a user is
 * validated and the parsed event is live and addressed to that user. For missed calls or calls
 * answered on another device, it clears the waiting call for the source. When the application has
 * not started and the event is PRIVATE or INCOMING_CALL, it starts CallService first. The raw map
 * then goes to getPush().a, whose callback may run handleConnectAndPush and releases the wake
 * lock.
 */
package com.talsatix.push;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.events.model.PushType;
import com.ixroto.kandy.events.model.PushProvider;
import com.ixroto.kandy.base.push.PushMessageFactory;
import com.talsatix.GcmCallHandler;
import com.talsatix.KandyApplication;
import com.talsatix.comm.FringConnectionManager;
import com.tortanor.CallService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talsatix.log.LogManager.logger;

public class PushManager {

    private static final String TAG = "a";

    /**
     * Static, so every PushManager instance shares one wake lock; it is created on first use and
     * reused afterwards.
     */
    private static PowerManager.WakeLock wakeLock;

    private Context context;

    /**
     * Must be set before onMessageReceived, which uses it for the wake lock, CallService and the
     * final hand-off.
     */
    public final void setContext(Context value) {
        context = value;
    }

    public final void onMessageReceived(@NonNull final Map<String, String> map) {
        // check wifi only
        if (!FringConnectionManager.isWifiOnlyEnabled()) {
            logger.v("PushManager:onMessageReceived: WiFiOnly message ignored");
        } else {
            JSONObject message;
            int pushType;
            try {
                final String strMessage = map.get("message");
                message = new JSONObject(strMessage);

                final String strPushType = map.get("pushType");
                logger.v("PushManager:onMessageReceived:  received push type: " + strPushType);

                boolean isPrivate = TextUtils.isEmpty(strPushType);
                // An empty or missing pushType becomes type 2. A non-numeric value is ignored
                // like a malformed message.
                pushType = Integer.parseInt(isPrivate ? "2" : strPushType);
            } catch (JSONException | NumberFormatException e) {
                logger.v("PushManager:onMessageReceived: this notification isn't from Kandy servers, ignore it. " + e.getLocalizedMessage());
                // Invalid message JSON or a non-numeric pushType returns here before the wake lock
                // is taken, so nothing needs releasing.
                return;
            }

            // keep the device awake while the push is handled
            final Context appContext = context;
            // The 30-second timeout lets the lock expire on its own if a path never reaches
            // releaseWakeLock.
            final long timeout = TimeUnit.SECONDS.toMillis(30);
            if (wakeLock == null) {
                wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcm_wake_lock");
            }
            // The lock is acquired before the validation and recipient checks, so each early
            // return below calls releaseWakeLock first.
            wakeLock.acquire(timeout);
            KandyApplication.getInstance().startManagers(context, false);
            final ContentResolver contentResolver = KandyApplication.getInstance().getContentResolver();
            // Fills in the application's content resolver from the push context only when none is
            // set yet; an existing one is left in place.
            if (contentResolver == null) {
                KandyApplication.getInstance().setContentResolver(context.getContentResolver());
            }
            if (!KandyApplication.isUserValidated()) {
                logger.v("PushManager:onMessageReceived: ignoring push message since there is no validated user");
                releaseWakeLock();
                return;
            }

            // The numeric pushType is converted with PushType.fromInt, and the provider is fixed
            // to GCM.
            final OutgoingMessage kandyEvent = PushMessageFactory.createEventWithHandlers(message, PushType.fromInt(pushType), PushProvider.GCM);

            // accept only live events addressed to the current user
            final boolean currentUser;
            if (kandyEvent == null) {
                logger.v("PushManager:currentUserEvent: this notification isn't from Kandy servers, SDK ignore it");
                currentUser = false;
            } else if (kandyEvent.isDelivered()) {
                logger.w("PushManager:currentUserEvent: history event in push: " + kandyEvent);
                currentUser = false;
            } else {
                final String userName = KandyApplication.getInstance().getPreferences().getString("userName", null);
                if (TextUtils.isEmpty(userName)) {
                    logger.v("PushManager:currentUserEvent: no current user");
                    currentUser = false;
                } else {
                    final String destination = ((com.ixroto.kandy.events.model.KandyEvent) kandyEvent).getDestination();
                    // An empty destination counts as addressed to the current user. Otherwise the
                    // names are compared ignoring case, so a stored userName of "Alice" accepts
                    // destination "alice" but rejects "bob".
                    if (TextUtils.isEmpty(destination) || userName.equalsIgnoreCase(destination)) {
                        currentUser = true;
                    } else {
                        logger.w("PushManager:currentUserEvent:destination " + destination
                                + " differs from current user " + userName + " ignore event");
                        currentUser = false;
                    }
                }
            }
            if (!currentUser) {
                releaseWakeLock();
                return;
            }

            // Reads "source" from the raw message JSON, not from the parsed event. If it is
            // missing, the JSONException is logged and handling carries on.
            switch (kandyEvent.getEventType()) {
                case MISSED_CALL:
                case CALL_ANSWERED_FROM_OTHER_DEVICE:
                    try {
                        logger.v("PushManager:onMessageReceived: missedCall push message received, clear incomingCall push message");
                        final String remoteUser = message.getString("source");
                        KandyApplication.getInstance().clearPushCallWaiting(remoteUser);
                    } catch (JSONException e) {
                        logger.w("PushManager:onMessageReceived: err: " + e);
                    }
                    break;
                default:
                    break;
            }

            final KandyApplication.ApplicationState currentState = KandyApplication.getInstance().getApplicationState();
            if (currentState != null) {
                logger.v(TAG + ":shouldStartApplication currentState: " + currentState.toString());
            }
            // CallService starts only when the state is NOT_STARTED and the event is PRIVATE or
            // INCOMING_CALL. A null state fails the equals test and so counts as started. For
            // example, INCOMING_CALL with NOT_STARTED starts it, while MISSED_CALL never does.
            boolean shouldInsertAndStartCallService = KandyApplication.ApplicationState.NOT_STARTED.equals(currentState);
            if (kandyEvent != null) {
                switch (kandyEvent.getEventType()) {
                    case PRIVATE:
                    case INCOMING_CALL:
                        break;
                    default:
                        shouldInsertAndStartCallService = false;
                        break;
                }
            } else {
                shouldInsertAndStartCallService = false;
            }

            if (shouldInsertAndStartCallService) {
                logger.v("PushManager:onMessageReceived:  Application needs to be started, expecting to call");
                final Context context = appContext;
                Intent callIntent = new Intent(context, CallService.class);
                callIntent.putExtra("CONNECT_TO_SERVER", true);
                KandyApplication.getInstance().startForegroundService(context, callIntent);
            }

            // hand the push payload to the SDK
            KandySdk.getServices().getPush().a(context, map, new OperationCallback() {
                @Override
                public final void a(final int responseCode, final String err) {
                    logger.w("PushManager:onMessageReceived(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: " + responseCode + " err: " + err);
                    switch (responseCode) {
                        case 1004:
                        case 1006:
                            handleConnectAndPush(context, map);
                            break;
                        case 1005:
                            KandySdk.getServices().getChat().a((OperationCallback) null);
                            break;
                        default:
                            KandySdk.getServices().getChat().a((OperationCallback) null);
                            break;
                    }
                    // Both callback methods end in releaseWakeLock, so the lock acquired above is
                    // released whichever one runs.
                    releaseWakeLock();
                }

                @Override
                public final void a() {
                    logger.v("PushManager:onMessageReceived(...).new KandyResponseListener() {...}:onRequestSucceded: Handled by KANDY");
                    releaseWakeLock();
                }
            });
        }
    }

    /**
     * Checks isHeld first because the shared lock may already have timed out or been released by
     * another push, and releasing an unheld reference-counted WakeLock throws.
     */
    private static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Runs after a 1004 or 1006 response. The incoming call is handled first, and termination
     * starts only when the push handler reports the application is not in the foreground.
     */
    private static void handleConnectAndPush(Context context, Map<String, String> map) {
        logger.v("PushManager:handleConnectAndPush:  CONNECT AND PUSH");
        new GcmCallHandler(context, map).handleIncomingCall();

        if (!KandyApplication.getInstance().getPushHandler().isAppForeground()) {
            logger.v("PushManager:handleConnectAndPush:  DISCONNECT IN BG");
            KandyApplication.getInstance().startGracefulTerminationProcess();
        }
    }
}
