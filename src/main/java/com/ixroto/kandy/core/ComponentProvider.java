/*
 * Resolves each handler registry by reading a provider type from SdkConfig, asking
 * KandyCore.getComponent for that type's registry, and calling the matching getter on it. Each
 * primary getter first calls KandyCore.getInstance() so the core singleton exists before the
 * lookup. Nothing is cached in this object, so every call repeats the lookup. The second group of
 * methods are plain aliases that forward to one of the primary getters.
 */
package com.ixroto.kandy.core;

import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.rest.api.RestRequests;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.call.core.spi.CallService;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.profile.listener.ProfileService;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.conference.service.ConferenceService;

public final class ComponentProvider implements ResponseHandlerRegistry {

    @Override
    public DispatchListener getCallHandlers() {
        // The returned instance is discarded; the call is made only so that the KandyCore
        // singleton is created on first use.
        KandyCore.getInstance();
        // getComponent throws UnsupportedOperationException when the configured type is
        // UNSUPPORTED. For a type it doesn't know it returns null, and then this chained call
        // throws NullPointerException.
        return KandyCore.getComponent(SdkConfig.callProvider).getCallHandlers();
    }

    @Override
    public RestRequests getConferenceHandlers() {
        KandyCore.getInstance();
        // This follows the same two steps as the call getter. The provider setting is read afresh
        // at every call.
        return KandyCore.getComponent(SdkConfig.conferenceProvider).getConferenceHandlers();
    }

    @Override
    public CallService getDomainHandlers() {
        KandyCore.getInstance();
        return KandyCore.getComponent(SdkConfig.domainProvider).getDomainHandlers();
    }

    @Override
    public ContactCallbacks getContactCallbacks() {
        KandyCore.getInstance();
        // The contact registry is looked up through SdkConfig.contactProvider, with the same
        // UNSUPPORTED and null outcomes as above.
        return  KandyCore.getComponent(SdkConfig.contactProvider).getContactCallbacks();
    }

    @Override
    public PresenceListener getGroupHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.groupProvider).getGroupHandlers();
    }

    @Override
    public com.ixroto.kandy.message.base.control.ChatServiceHandlers getChatHandlers() {
        KandyCore.getInstance();
        return KandyCore.getComponent(SdkConfig.chatProvider).getChatHandlers();
    }

    @Override
    public ChatServiceCallbacks getFileHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.fileProvider).getFileHandlers();
    }

    @Override
    public CountryCodeService getMessageHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.messageProvider).getMessageHandlers();
    }

    @Override
    public HandlerCallback getPresenceHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.presenceProvider).getPresenceHandlers();
    }

    @Override
    public GroupCoreApi getProfileHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.chatProvider).getProfileHandlers();
    }

    @Override
    public ProfileService getNotificationHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.notificationProvider).getNotificationHandlers();
    }

    @Override
    public ResultCallback getAccountHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.accountProvider).getAccountHandlers();
    }

    @Override
    public CloudStorageApi getBlockHandlers() {
        KandyCore.getInstance();
        return  KandyCore.getComponent(SdkConfig.blockProvider).getBlockHandlers();
    }

    @Override
    public ConferenceService getSubscriptionHandlers() {
        KandyCore.getInstance();
        // This is the last primary getter; the alias methods below all forward to one of the
        // getters above.
        return  KandyCore.getComponent(SdkConfig.subscriptionProvider).getSubscriptionHandlers();
    }

    // Names the services use for the registries above; each returns the same object as the
    // getter it calls.

    public DispatchListener getAccessManager() {
        // Eight aliases, from getAccessManager through getSessionCallback, each run a new lookup
        // through getCallHandlers and its call provider.
        return getCallHandlers();
    }

    public DispatchListener getSession() {
        return getCallHandlers();
    }

    public DispatchListener getSettings() {
        return getCallHandlers();
    }

    public DispatchListener getSpidrModule() {
        return getCallHandlers();
    }

    public DispatchListener getSessionManager() {
        return getCallHandlers();
    }

    public DispatchListener getRegistrationService() {
        return getCallHandlers();
    }

    public DispatchListener getSessionService() {
        return getCallHandlers();
    }

    public DispatchListener getSessionCallback() {
        return getCallHandlers();
    }

    public RestRequests getProvisioningManager() {
        // getProvisioningManager forwards to the conference lookup, so it returns the RestRequests
        // object from getConferenceHandlers.
        return getConferenceHandlers();
    }

    public CallService getCallManager() {
        // getCallManager and getCallService are two names for the same domain lookup.
        return getDomainHandlers();
    }

    public CallService getCallService() {
        return getDomainHandlers();
    }

    public ContactCallbacks getAddressBook() {
        return getContactCallbacks();
    }

    public PresenceListener getPresenceManager() {
        return getGroupHandlers();
    }

    public com.ixroto.kandy.message.base.control.ChatServiceHandlers getChatManager() {
        return getChatHandlers();
    }

    public com.ixroto.kandy.message.base.control.ChatServiceHandlers getChatService() {
        return getChatHandlers();
    }

    public ChatServiceCallbacks getEventsManager() {
        return getFileHandlers();
    }

    public ChatServiceCallbacks getEventsService() {
        return getFileHandlers();
    }

    public CountryCodeService getLocationManager() {
        return getMessageHandlers();
    }

    public HandlerCallback getPushHandler() {
        // getPushHandler and getNotificationReceiver both resolve through getPresenceHandlers.
        return getPresenceHandlers();
    }

    public HandlerCallback getNotificationReceiver() {
        return getPresenceHandlers();
    }

    public GroupCoreApi getGroupManager() {
        return getProfileHandlers();
    }

    public GroupCoreApi getGroupService() {
        return getProfileHandlers();
    }

    public ProfileService getProfileManager() {
        // getProfileManager and getProfileService both return the object from
        // getNotificationHandlers.
        return getNotificationHandlers();
    }

    public ProfileService getProfileService() {
        return getNotificationHandlers();
    }

    public ResultCallback getBillingManager() {
        return getAccountHandlers();
    }

    public CloudStorageApi getCloudStorageHandler() {
        return getBlockHandlers();
    }

    public ConferenceService getConferenceManager() {
        // getConferenceManager and getConferenceService both resolve through
        // getSubscriptionHandlers.
        return getSubscriptionHandlers();
    }

    public ConferenceService getConferenceService() {
        return getSubscriptionHandlers();
    }
}
