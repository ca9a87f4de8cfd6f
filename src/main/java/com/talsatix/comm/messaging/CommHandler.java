/*
 * Wraps the SDK's chat and profile services in one lazily created shared instance. The send
 * methods log the message, record an analytics event, and hand the message to the SDK with a
 * wrapping callback that records success or failure before passing the result on to the caller's
 * optional callback. registerDispatcher and unregisterDispatcher attach and detach the
 * application's chat manager as the SDK chat listener and track this in a flag, which destroy
 * checks before detaching. Several static methods pass requests straight to the SDK without
 * needing the instance.
 */
package com.talsatix.comm.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.chats.KandyEventInfo;
import com.ixroto.kandy.api.services.chats.MessageStore;
import com.ixroto.kandy.api.services.chats.MessageProgress;
import com.ixroto.kandy.api.services.chats.NewChatMessage;
import com.ixroto.kandy.api.services.chats.w;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.StringResultCallback;
import com.ixroto.kandy.api.services.events.MessageProgressCallback;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.ServiceIdKey;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.log.Logger;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CommHandler {

    static final Logger logger = LogManager.logger;

    /**
     * Guards only the creation of the shared instance in getInstance; no other state is protected
     * by it.
     */
    static final Object instanceLock = new Object();

    /** Single-character string holding the byte 0x01. */
    public static final String SENTINEL = new String(new byte[] {1});

    @NonNull
    private String statusText = "";

    /**
     * Volatile so that a thread reading a non-null value outside the lock in getInstance sees a
     * fully constructed object.
     */
    @Nullable
    private static volatile CommHandler instance = null;

    @NonNull
    private ArrayList<ServiceIdKey> messageQueue = new ArrayList<ServiceIdKey>();

    private UserId userId;

    private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    @Nullable
    private volatile EventListener firstCallback = null;

    @Nullable
    private volatile ChatListener secondCallback = null;

    @Nullable
    private volatile MessageListener thirdCallback = null;

    @Nullable
    private volatile StateListener fourthCallback = null;

    @NonNull
    private ArrayList<String> tags = new ArrayList<String>();

    @NonNull
    Object stateLock = new Object();

    /**
     * Set by registerDispatcher and cleared by unregisterDispatcher; destroy reads it so it
     * detaches only after a registration.
     */
    private boolean registered = false;

    /**
     * Starts true and is only read and written through isEnabled and setEnabled; no other method
     * here consults it.
     */
    private boolean enabled = true;

    public interface ConnectionListener {
        public void onUserAvailability(UserId userId, boolean available);
    }

    public interface EventListener {
    }

    public interface ChatListener {
    }

    public interface MessageListener {
    }

    public interface StateListener {
    }



    private CommHandler() {
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    @Nullable
    public static CommHandler getInstance() {
        if(instance == null) {
            synchronized (instanceLock) {
                if(instance == null) {
                    instance = new CommHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The app's chat manager becomes the SDK's message listener: received messages, receipts and
     * typing reach it from then on.
     */
    public final void registerDispatcher() {
        logger.verbose("Registering for Message dispatcher");
        ((MessageStore) KandySdk.getServices().getChat()).addListener(KandyApplication.getInstance().getImManager());
        registered = true;
    }

    /**
     * Removes the same application chat manager that registerDispatcher added; the flag is cleared
     * even if nothing was registered.
     */
    public final void unregisterDispatcher() {
        logger.verbose("UnRegistering for Message dispatcher");
        ((MessageStore) KandySdk.getServices().getChat()).removeListener(KandyApplication.getInstance().getImManager());
        registered = false;
    }

    public final void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public static void sendRequest(final OperationCallback callback) {
        KandySdk.getServices().getChat().a(callback);
    }

    public final void sendSms(@NonNull final w message, @Nullable final com.ixroto.kandy.api.services.events.StringCallback callback) {
        logger.debug("CommHandler:sendSms: message: " + message.b());

        // The attempt is counted before the SDK call, and the SUCCESS or FAIL event is recorded
        // later by whichever callback the SDK invokes.
        GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_SMS, message.i().a(), 0);

        StringResultCallback stringCallback = new StringResultCallback() {
            @Override
            public final void a(String result) {
                GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_SMS_SUCCESS, message.i().a(), 0);
                // The caller's callback is optional; analytics are recorded whether or not it is
                // null.
                if(callback != null)
                {
                    callback.a(result);
                }

            }

            @Override
            public final void a(int code, String error) {
                GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_SMS_FAIL, message.i().a(), 0);
                if(callback != null)
                {
                    callback.a(code, error);
                }
            }
        };

        // The feature flag picks which of the two chat-service send calls carries the message;
        // both receive the same wrapping callback.
        if(FeatureConfig.getBoolean("featureEnable_SMSOutFromCompanyName")) {
            KandySdk.getServices().getChat().a(message, stringCallback);
        } else {
            KandySdk.getServices().getChat().b(message, stringCallback);
        }
    }

    public static void sendInvite(@NonNull w message, final com.ixroto.kandy.api.services.events.VoidCallback callback) {
        logger.debug("CommHandler:sendInvite: message: " + message.b());

        KandySdk.getServices().getChat().a(message, callback);
    }

    public final void sendIm(@NonNull final NewChatMessage message, @Nullable final OperationCallback callback) {
        logger.debug("CommHandler:sendIM: message: " + message.b());

        // A message with no recipient never reaches the SDK: the caller gets error code 2010 with
        // the text "recipient: null", and only a warning is logged, with no analytics event.
        if (message.i() == null) {
            if (callback != null) {
                callback.a(2010, "recipient: " + message.i());
            }
            logger.warn("CommHandler:sendIM: message: " + message.b() + " recipient is null");
        } else {

            GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_CHAT, message.i().a(), 0);
            KandySdk.getServices().getChat().a(message, new MessageProgressCallback() {
                @Override
                public final void a() {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_CHAT_SUCCESS, message.i().a(), 0);
                    if (callback != null) {
                        callback.a();
                    }
                }

                @Override
                public final void a(int code, String error) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CHAT, CallEvent.SEND_CHAT_FAIL, message.i().a(), 0);
                    if (callback != null) {
                        callback.a(code, error);
                    }
                }

                @Override
                public final void a(MessageProgress messageStatusInfo) {
                    // Progress updates are forwarded only when the caller's callback also
                    // implements MessageProgressCallback; a plain OperationCallback gets only
                    // completion or failure.
                    if (callback != null && callback instanceof MessageProgressCallback) {
                        ((MessageProgressCallback) callback).a(messageStatusInfo);
                    }
                }
            });
        }
    }

    public static void sendImAck(ArrayList<KandyEventInfo> messages, final OperationCallback callback) {
        logger.debug("CommHandler:sendIMAck");
        KandySdk.getServices().getChat().a(messages, callback);
    }

    public static void markMessagesAsRead(ArrayList<UUID> messageUuids, final OperationCallback callback) {
        logger.debug("CommHandler:sendMarkMessagesAsRead");
        KandySdk.getServices().getChat().b(messageUuids, callback);
    }

    /**
     * Unlike the other pass-throughs, this goes to the profile service rather than the chat
     * service.
     */
    public static void updateAllowSendRead(boolean value, final OperationCallback callback) {
        logger.debug("CommHandler:updateAllowSendRead");
        KandySdk.getServices().getProfile().a(value, callback);
    }

    /**
     * True once getInstance has run; nothing here resets the instance, so it stays true after
     * destroy.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The stack trace is logged to record who called it; only the dispatcher is detached, while
     * the instance, user id and flags are left as they were.
     */
    public final void destroy() {
        logger.debug("DESTROYING CommHandler, stack trace: " + Log.getStackTraceString(new Throwable()));

        if(registered) {
            unregisterDispatcher();
        }
    }

    public final void setUserId(UserId userId) {
        this.userId = userId;
    }

    public final UserId getUserId() {
        return this.userId;
    }

    public final boolean hasUserId() {
        return userId != null;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
