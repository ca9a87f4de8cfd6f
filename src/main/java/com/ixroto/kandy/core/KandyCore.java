/*
 * A process-wide singleton, created lazily under the class lock, that owns the component provider,
 * the services facade, the session state, the event registry, a logger and a replaceable JSON
 * event handler. Static helpers map a provider type to its registry singleton and hand out other
 * API singletons without touching the instance. Callers reach the instance fields only through
 * getInstance().
 */
package com.ixroto.kandy.core;

import com.ixroto.kandy.analytics.JsonStore;
import com.ixroto.kandy.api.KandyApi;
import com.ixroto.kandy.api.call.CallsApi;
import com.ixroto.kandy.api.error.JsonConvertible;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.session.SessionManager;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.events.model.EventsHandler;
import com.ixroto.kandy.events.model.SessionContext;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.access.AccessImpl;
import com.ixroto.kandy.provisioning.ProvisioningImpl;
import com.ixroto.kandy.providers.ProviderType;
import com.ixroto.kandy.route.RouteProvider;
import com.ixroto.kandy.spidr.SpidrProvider;
import com.ixroto.kandy.provider.KandyProvider;

public final class KandyCore {

    private static KandyCore instance;

    private ComponentProvider components;
    private KandyServices services;
    private SessionContext stateManager;
    private EventsHandler moduleRegistry;
    private KandyLog logger;
    private JsonConvertible eventHandler;

    /**
     * Runs only once, from inside the synchronized getInstance. Every field is assigned here, so
     * the getters return non-null values unless setEventHandler is later given null.
     */
    private KandyCore() {
        KandyLog.logDebug("KandyCore", "initialize KandyCore");

        components = new ComponentProvider();
        services = new KandyServices();
        stateManager = new SessionContext();
        moduleRegistry = EventsHandler.getInstance();
        logger = new KandyLog();
        eventHandler = new JsonStore();
    }

    /**
     * Synchronized on the class, so two first callers can't create two cores; later calls still
     * take the lock.
     */
    public static synchronized KandyCore getInstance() {
        if (instance == null) {
            instance = new KandyCore();
        }
        return instance;
    }

    // Picks the component registry of the given provider type, null for an unknown one.
    public static ResponseHandlerRegistry getComponent(final int setting) {
        // This check runs first, so UNSUPPORTED throws UnsupportedOperationException instead of
        // falling through to the null return.
        if (setting == ProviderType.UNSUPPORTED) {
            throw new UnsupportedOperationException();
        }
        if (setting == ProviderType.CHAT_SERVICE) {
            return RouteProvider.getInstance();
        }
        if (setting == ProviderType.CHAT) {
            return SpidrProvider.getInstance();
        }
        if (setting == ProviderType.GENERIC) {
            return KandyProvider.getInstance();
        }
        // Any value without a branch above ends here, and the chained calls in ComponentProvider
        // then throw NullPointerException on the result.
        return null;
    }

    public static CallsApi getCallsApi() {
        return ProvisioningImpl.getInstance();
    }

    /**
     * The registration service of the call registry, which session listeners register with.
     */
    public static DispatchListener getSessionManager() {
        // Going through getInstance creates the core if needed, and then the same call-provider
        // lookup as ComponentProvider.getCallHandlers runs.
        return getInstance().getComponents().getCallHandlers();
    }

    public static SessionManager getChatApi() {
        return AccessImpl.getInstance();
    }

    public static KandyApi getKandyApi() {
        return KandyGlobalSettings.getInstance();
    }


    public void setEventHandler(final JsonConvertible eventHandler) {
        // Replaces the JsonStore set in the constructor; the value isn't checked for null.
        this.eventHandler = eventHandler;
    }

    public ComponentProvider getComponents() {
        return components;
    }

    public KandyServices getServices() {
        return services;
    }

    public SessionContext getStateManager() {
        return stateManager;
    }

    public void resetStateManager() {
        // Swaps in a fresh SessionContext; any caller still holding the previous object keeps
        // working with the old one.
        this.stateManager = new SessionContext();
    }

    public EventsHandler getModuleRegistry() {
        return moduleRegistry;
    }

    public KandyLog getLogger() {
        return logger;
    }

    public JsonConvertible getEventHandler() {
        return eventHandler;
    }

}
