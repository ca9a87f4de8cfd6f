package com.ixroto.kandy.providers.chatservice;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.call.core.spi.CallService2;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.conference.service.ConferenceService;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.profile.listener.ProfileService;
import com.ixroto.kandy.provider.KandyProvider;
import com.ixroto.kandy.rest.api.RestRequests;
import com.ixroto.kandy.registration.RouteCallCoreService;
import com.ixroto.kandy.registration.RouteRegistrationCoreService;

/**
 * The routing registry: registration and calls go to the route services, which pass each request on
 * to the Kandy session or the gateway.
 * Everything else is the Kandy REST registry's.
 */
public final class ChatServiceProvider implements ResponseHandlerRegistry {

    private static ChatServiceProvider instance;

    private ChatServiceProvider() {
        KandyLog.logDebug("ChatServiceProvider", "initialize ChatServiceProvider");
    }

    public static synchronized ChatServiceProvider getInstance() {
        if (instance == null) {
            instance = new ChatServiceProvider();
        }
        return instance;
    }

    private static ResponseHandlerRegistry rest() {
        return KandyProvider.getInstance();
    }

    @Override
    public DispatchListener getCallHandlers() {
        return RouteRegistrationCoreService.getInstance();
    }

    @Override
    public RestRequests getConferenceHandlers() {
        return rest().getConferenceHandlers();
    }

    @Override
    public CallService2 getDomainHandlers() {
        return RouteCallCoreService.getInstance();
    }

    @Override
    public ContactCallbacks getContactCallbacks() {
        return rest().getContactCallbacks();
    }

    @Override
    public PresenceListener getGroupHandlers() {
        return rest().getGroupHandlers();
    }

    @Override
    public ChatServiceHandlers getChatHandlers() {
        return rest().getChatHandlers();
    }

    @Override
    public ChatServiceCallbacks getFileHandlers() {
        return rest().getFileHandlers();
    }

    @Override
    public CountryCodeService getMessageHandlers() {
        return rest().getMessageHandlers();
    }

    @Override
    public HandlerCallback getPresenceHandlers() {
        return rest().getPresenceHandlers();
    }

    @Override
    public GroupCoreApi getProfileHandlers() {
        return rest().getProfileHandlers();
    }

    @Override
    public ProfileService getNotificationHandlers() {
        return rest().getNotificationHandlers();
    }

    @Override
    public ResultCallback getAccountHandlers() {
        return rest().getAccountHandlers();
    }

    @Override
    public CloudStorageApi getBlockHandlers() {
        return rest().getBlockHandlers();
    }

    @Override
    public ConferenceService getSubscriptionHandlers() {
        return rest().getSubscriptionHandlers();
    }
}
