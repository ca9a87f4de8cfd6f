/*
 * Acts as one registry that hands out the SDK's service objects through the
 * ResponseHandlerRegistry interface. Each getter returns the instance from a service class's
 * getInstance, typed as the interface the registry declares. Getters and classes are paired by
 * that interface, not by wording. For example, getCallHandlers returns RegistrationCoreService and
 * getAccountHandlers returns KandyBillingService, so a lookup must go by return type.
 */
package com.ixroto.kandy.provider;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.chat.service.ChatCoreService;
import com.ixroto.kandy.chat.service.EventsCoreService;
import com.ixroto.kandy.chat.service.GroupCoreService;
import com.ixroto.kandy.chat.service.KandyAddressBookService;
import com.ixroto.kandy.chat.service.KandyBillingService;
import com.ixroto.kandy.chat.service.KandyCallService;
import com.ixroto.kandy.chat.service.LocationCoreService;
import com.ixroto.kandy.chat.service.MultiPartyConferenceService;
import com.ixroto.kandy.chat.service.PresenceService;
import com.ixroto.kandy.chat.service.PushService;
import com.ixroto.kandy.chat.service.RegistrationCoreService;
import com.ixroto.kandy.chat.service.SignupCoreService;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.call.core.spi.CallService;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.conference.service.ConferenceService;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.profile.listener.ProfileService;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.rest.api.RestRequests;

public class KandyProvider implements ResponseHandlerRegistry {

    /**
     * Set once by getInstance under the class lock and never cleared here.
     */
    private static KandyProvider instance;

    private KandyProvider() {
        KandyLog.logDebug("KandyProvider", "initialize KandyProvider");
    }

    /**
     * Synchronized, so concurrent first calls create a single provider.
     */
    public static synchronized KandyProvider getInstance() {
        if (instance == null) {
            instance = new KandyProvider();
        }
        return instance;
    }


    /**
     * Nothing is cached in the provider: each call asks the service class again, so the answer is
     * whatever that class's getInstance returns.
     */
    @Override
    public final DispatchListener getCallHandlers() {
        return RegistrationCoreService.getInstance();
    }

    @Override
    public final RestRequests getConferenceHandlers() {
        return SignupCoreService.getInstance();
    }

    @Override
    public final CallService getDomainHandlers() {
        // Returns KandyCallService; only startCallForward and isActive do work there, and its
        // other CallService operations throw.
        return KandyCallService.getInstance();
    }

    @Override
    public final ContactCallbacks getContactCallbacks() {
        // Returns the same lazily created KandyAddressBookService that any other caller of its
        // getInstance receives.
        return KandyAddressBookService.getInstance();
    }

    @Override
    public final PresenceListener getGroupHandlers() {
        return PresenceService.getInstance();
    }

    @Override
    public final ChatServiceHandlers getChatHandlers() {
        return ChatCoreService.getInstance();
    }

    @Override
    public final ChatServiceCallbacks getFileHandlers() {
        return EventsCoreService.getInstance();
    }

    @Override
    public final CountryCodeService getMessageHandlers() {
        return LocationCoreService.getInstance();
    }

    @Override
    public final HandlerCallback getPresenceHandlers() {
        return PushService.getInstance();
    }

    @Override
    public final GroupCoreApi getProfileHandlers() {
        return GroupCoreService.getInstance();
    }

    @Override
    public final ProfileService getNotificationHandlers() {
        // Fully qualified because the simple name ProfileService already refers to the imported
        // profile.listener type used as the return type.
        return com.ixroto.kandy.chat.service.ProfileService.getInstance();
    }

    @Override
    public final ResultCallback getAccountHandlers() {
        // Returns KandyBillingService, whose one request method is onResult(UsageCallback).
        return KandyBillingService.getInstance();
    }

    @Override
    public final CloudStorageApi getBlockHandlers() {
        return KandyCloudStorage.getInstance();
    }

    @Override
    public final ConferenceService getSubscriptionHandlers() {
        return MultiPartyConferenceService.getInstance();
    }

}
