/*
 * Static entry facade for the SDK. initialize stores the application context and installs the TLS
 * socket factory. It then hands a Domain built from the URL and realm to the core's state manager,
 * wires the core's module registry in as the event sink, and queues an SDK initialization
 * analytics report. The getters keep no state of their own: each call reads from the KandyCore
 * singleton, except getConnectionService, which returns the AccessImpl singleton. getContext
 * returns null until initialize has run, and SdkSettings.getAppVersion dereferences that context.
 */
package com.ixroto.kandy.api;

import android.content.Context;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.call.CallService;
import com.ixroto.kandy.api.error.JsonConvertible;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.KandyServices;
import com.ixroto.kandy.api.services.events.SessionState;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.session.SessionManager;
import com.ixroto.kandy.call.core2.CallCoreService;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.access.AccessImpl;
import com.ixroto.kandy.events.model.EventsHandler;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;

/**
 * Entry point of the Kandy SDK.
 */
public class Kandy {

    private static Kandy instance;

    /**
     * Set only by initialize and never cleared, so it is null for any caller that runs before
     * initialize.
     */
    private static Context appContext;

    private Kandy() {
        KandyLog.logDebug("Kandy", "initialize Kandy");
    }

    /**
     * get app context
     *
     * @return context of application
     */
    public static Context getContext() {
        return appContext;
    }

    public static void setListener(JsonConvertible jsonConvertible) {
        // Goes to the same core event handler that getConfigService reads, so a later
        // getConfigService call returns the object passed here.
        KandyCore.getInstance().setEventHandler(jsonConvertible);
    }

    /**
     * @return Current instance of {@link SessionState}
     */
    public static SessionState getSessionService() {
        return KandyCore.getInstance().getStateManager();
    }

    /**
     * @return Current instance of {@link CallService}
     */
    public static com.ixroto.kandy.api.call.CallsApi getCallService() {
        return KandyCore.getInstance().getCallsApi();
    }

    /**
     * @return Current instance of {@link SessionManager}
     */
    public static SessionManager getMessageService() {
        // getMessageService and getConnectionService both return a SessionManager but from
        // different sources: the core's chat API here, the AccessImpl singleton below.
        return KandyCore.getInstance().getChatApi();
    }

    /** The connection (login, connection state) service: the same AccessImpl. */
    public static SessionManager getConnectionService() {
        return AccessImpl.getInstance();
    }

    /**
     * @return Current instance of {@link KandyServices}
     */

    public static KandyServices getPresenceService() {
        return KandyCore.getInstance().getServices();
    }

    /**
     * @return Current instance of {@link SdkSettings}
     */

    public static SdkSettings getAccountSettings() {
        return KandyCore.getInstance().getKandyApi();
    }

    /**
     * @return Current instance of {@link KandyLog}
     */
    public static KandyLog getNotificationService() {
        return KandyCore.getInstance().getLogger();
    }

    /**
     * @return Current instance of
     * {@link JsonConvertible}
     */
    public static JsonConvertible getConfigService() {
        return KandyCore.getInstance().getEventHandler();
    }

    /**
     * Call once at startup before using the other services; the context is stored first so every
     * later step can reach it through getContext.
     */
    public static void initialize(Context context, String kandyUrl, String kandyRealm) {
        appContext = context;
        com.ixroto.kandy.communication.TlsSocketFactory.installAsDefault();

        // These banner lines go through logDebug, which needs a log level of 4 or more; with the
        // SdkConfig default of 1 they are dropped.
        String sdkVersion = AccessSettings.getSdkVersion();
        KandyLog.logDebug("Kandy", "Kandy: ####################################");
        KandyLog.logDebug("Kandy", "Kandy: #### SDK version: 1.8.138(661)    ##");
        KandyLog.logDebug("Kandy", "Kandy: #### SDK environment: " + SdkConfig.environment.toString() + "  ##");
        KandyLog.logDebug("Kandy", "Kandy: #### Mobile SDK version: " + sdkVersion + " ##");
        KandyLog.logDebug("Kandy", "Kandy: ####################################");

        KandyLog.logDebug("Kandy", "initialize: ApiKey: " + kandyUrl + " " + "ApiSecret: ****");

        // The URL and realm are handed on unchecked; nothing here rejects null or empty values.
        Domain sampleDomain = new Domain();
        sampleDomain.setUrl(kandyUrl);
        sampleDomain.setRealm(kandyRealm);

        KandyCore.getInstance().getStateManager().setDomain(sampleDomain);

        // One module registry object receives events from the events service, the notification
        // receiver and, when allowed, the web socket manager.
        final EventsHandler eventsHandler = KandyCore.getInstance().getModuleRegistry();
        KandyCore.getInstance().getComponents().getEventsService().setCallback(eventsHandler);
        KandyCore.getInstance().getComponents().getNotificationReceiver().setConfig(eventsHandler);
        /* The socket event dispatcher is only set when power saver is off */
        if (!KandyGlobalSettings.getInstance().isPowerSaverEnabled()) {
            // With power saver on, this call leaves the socket manager's dispatcher untouched, so
            // socket events are not routed to the registry from here.
            WebSocketConnectionManager.getInstance().setEventDispatcher(eventsHandler);
        }
        KandyLog.logDebug("Kandy", "init:  nativeDeviceId: "
                + DeviceInfo2.getInstance().getDeviceInfo().getNativeDeviceId());

        KandyLog.logDebug("Kandy", "init:  trying send report SDK_INIT");
        // Tagged as a REGISTRATION report with the KANDY_INITIALIZE action and handed to the
        // report service singleton.
        AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.REGISTRATION, ClientAction
                .KANDY_INITIALIZE);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(analyticsReport);

        CallCoreService.getInstance();
    }
}
