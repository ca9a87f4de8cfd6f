package com.ixroto.kandy.core;

import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.rest.api.RestRequests;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.core.components.domain.handlers.DomainHandlers;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.core.components.notification.handlers.NotificationHandlers;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.conference.service.ConferenceService;

/**
 * Routes each handler request to the registry chosen by the matching SdkConfig setting. The
 * setting is read on every call, so a change takes effect on the next call.
 */
public final class ComponentProvider implements ResponseHandlerRegistry {

    @Override
    public DispatchListener getCallHandlers() {
        // Makes sure the KandyCore singleton exists before the lookup; the returned instance
        // itself is unused.
        KandyCore.getInstance();
        // An UNSUPPORTED setting throws, and an unrecognised one makes getComponent return null,
        // so the chained call throws NullPointerException. The same holds for every method below.
        return KandyCore.getComponent(SdkConfig.callProvider).getCallHandlers();
    }

    @Override
    public RestRequests getConferenceHandlers() {
        KandyCore.getInstance();
        return KandyCore.getComponent(SdkConfig.conferenceProvider).getConferenceHandlers();
    }

    @Override
    public DomainHandlers getDomainHandlers() {
        KandyCore.getInstance();
        return KandyCore.getComponent(SdkConfig.domainProvider).getDomainHandlers();
    }

    @Override
    public ContactCallbacks getContactCallbacks() {
        KandyCore.getInstance();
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
        // Profile handlers are looked up through chatProvider, the same setting that
        // getChatHandlers uses.
        return  KandyCore.getComponent(SdkConfig.chatProvider).getProfileHandlers();
    }

    @Override
    public NotificationHandlers getNotificationHandlers() {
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
        return  KandyCore.getComponent(SdkConfig.subscriptionProvider).getSubscriptionHandlers();
    }

}
