/*
 * A singleton ResponseHandlerRegistry that supplies only call handling: getCallHandlers returns
 * the RouteRegistrationCoreService singleton and getDomainHandlers the RouteCallCoreService
 * singleton. Every other getter throws UnsupportedOperationException, so code using this provider
 * may ask it only for those two.
 */
package com.ixroto.kandy.route;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.call.core.spi.CallService;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;
import com.ixroto.kandy.conference.service.ConferenceService;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.profile.listener.ProfileService;
import com.ixroto.kandy.rest.api.RestRequests;
import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.registration.RouteCallCoreService;
import com.ixroto.kandy.registration.RouteRegistrationCoreService;

public final class RouteProvider implements ResponseHandlerRegistry
{
    private static RouteProvider instance;

    private RouteProvider()
    {
        KandyLog.logDebug("RouteProvider", "initialize RouteProvider");
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RouteProvider getInstance()
    {
        if (instance == null)
        {
            instance = new RouteProvider();
        }
        return instance;
    }

    /**
     * Returns the shared singleton, so every caller gets the same handler object.
     */
    @Override
    public DispatchListener getCallHandlers()
    {
        return RouteRegistrationCoreService.getInstance();
    }

    /**
     * This and every later getter except getDomainHandlers throw rather than return null, so
     * asking for an unsupported service fails at once.
     */
    @Override
    public RestRequests getConferenceHandlers()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the RouteCallCoreService singleton, which passes calls on to the CALL and
     * CALL_ROUTING components.
     */
    @Override
    public CallService getDomainHandlers()
    {
        return RouteCallCoreService.getInstance();
    }

    @Override
    public ContactCallbacks getContactCallbacks()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PresenceListener getGroupHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatServiceHandlers getChatHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChatServiceCallbacks getFileHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CountryCodeService getMessageHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public HandlerCallback getPresenceHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public GroupCoreApi getProfileHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProfileService getNotificationHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultCallback getAccountHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloudStorageApi getBlockHandlers()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConferenceService getSubscriptionHandlers()
    {
        throw new UnsupportedOperationException();
    }
}
