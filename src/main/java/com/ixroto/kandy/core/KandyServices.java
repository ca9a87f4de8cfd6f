/*
 * Implements KandyServicesApi by mapping each service interface to its implementing singleton.
 * Callers see only the interface types declared by KandyServicesApi. Where an API interface and
 * its implementation share a simple name, the implementation is written with its full package
 * name, because the imported name already refers to the interface. KandyCore creates one instance
 * of this class in its constructor.
 */
package com.ixroto.kandy.core;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.messaging.MessageHandler;
import com.ixroto.kandy.api.services.KandyServicesApi;
import com.ixroto.kandy.api.services.addressbook.AddressBookCallback;
import com.ixroto.kandy.api.services.addressbook.AddressBookService;
import com.ixroto.kandy.api.services.calls.CallService;
import com.ixroto.kandy.api.services.chats.MessageStore;
import com.ixroto.kandy.api.services.conference.ConferenceRoomService;
import com.ixroto.kandy.api.services.events2.EventsListener;
import com.ixroto.kandy.api.services.group.GroupChatOperations;
import com.ixroto.kandy.api.services.location.LocationCallback;
import com.ixroto.kandy.api.services.profile.ProfileService;
import com.ixroto.kandy.api.services.push.PushService;
import com.ixroto.kandy.api.services.billing.UsageListener;
import com.ixroto.kandy.conference2.ConferenceImpl;
import com.ixroto.kandy.billing.BillingService;

import com.ixroto.kandy.messaging.ChatService;
import com.ixroto.kandy.messaging.GroupService;
import com.ixroto.kandy.events.EventsService;
import com.ixroto.kandy.location.LocationService;


import com.ixroto.kandy.storage.impl.CloudStorageService;

/**
 * Holds no state; every getter delegates to getInstance on its implementing class at each call.
 */
public final class KandyServices implements KandyServicesApi {

    public KandyServices() {
        // The constructor only logs. It is public, so instances besides the one KandyCore creates
        // are possible and behave the same.
        KandyLog.logDebug("KandyServices", "initialize KandyServices");
    }

    @Override
    public CallService getCallService() {
        // The full package name is used because CallService in this file refers to the imported
        // API interface, not the implementation.
        return com.ixroto.kandy.impl.services.calls.CallService.getInstance();
    }

    @Override
    public AddressBookCallback getAddressBookService() {
        return AddressBookService.getInstance();
    }

    @Override
    public MessageStore getMessageService() {
        // ChatService is returned as a MessageStore, the type KandyServicesApi declares for this
        // getter.
        return ChatService.getInstance();
    }

    @Override
    public GroupChatOperations getGroupChatService() {
        return GroupService.getInstance();
    }

    @Override
    public EventsListener getEventsService() {
        return EventsService.getInstance();
    }

    @Override
    public LocationCallback getLocationService() {
        return LocationService.getInstance();
    }

    @Override
    public PushService getPushService() {
        // The full package name is used because PushService here is the imported API interface.
        return com.ixroto.kandy.impl.services.push.PushService.getInstance();
    }

    @Override
    public ProfileService getProfileService() {
        // The full package name is used because ProfileService here is the imported API interface
        // that declares the profile operations.
        return com.ixroto.kandy.impl.services.profile2.ProfileService.getInstance();
    }

    @Override
    public UsageListener getUsageService() {
        return BillingService.getInstance();
    }

    @Override
    public MessageHandler getCloudStorageService() {
        // CloudStorageService is returned as a MessageHandler, the type KandyServicesApi declares
        // for this getter.
        return CloudStorageService.getInstance();
    }

    @Override
    public ConferenceRoomService getConferenceRoomService() {
        // ConferenceImpl is returned as the ConferenceRoomService interface.
        return ConferenceImpl.getInstance();
    }

}
