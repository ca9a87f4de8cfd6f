/*
 * Maps the SDK's public service accessors onto eleven abstract getters that return the concrete
 * service types. Each default override of a KandySdk.Services method forwards to one getter, so an
 * implementer supplies only the getters. Each returned type extends the matching KandySdk
 * interface, which lets it stand in for it: UsageListener extends Billing, MessageStore extends
 * Chat and AddressBookCallback extends AddressBook. Presence is the one accessor with no getter
 * behind it and comes from the PresenceService singleton.
 */
package com.ixroto.kandy.api.services;

import com.ixroto.kandy.api.messaging.MessageHandler;
import com.ixroto.kandy.api.services.addressbook.AddressBookCallback;
import com.ixroto.kandy.api.services.billing.UsageListener;
import com.ixroto.kandy.api.services.calls.CallService;
import com.ixroto.kandy.api.services.chats.MessageStore;
import com.ixroto.kandy.api.services.conference.ConferenceRoomService;
import com.ixroto.kandy.api.services.group.GroupChatOperations;
import com.ixroto.kandy.api.services.location.LocationCallback;
import com.ixroto.kandy.api.services.events2.EventsListener;
import com.ixroto.kandy.api.services.profile.ProfileService;
import com.ixroto.kandy.api.services.push.PushService;

public interface KandyServices extends com.ixroto.kandy.api.KandySdk.Services {

    AddressBookCallback getAddressBookService();
    MessageStore getMessageService();
    GroupChatOperations getGroupChatService();
    EventsListener getEventsService();
    LocationCallback getLocationService();
    PushService getPushService();
    ProfileService getProfileService();
    UsageListener getUsageService();
    /**
     * The object returned here is also what getCloudStorage hands out, so it must satisfy
     * KandySdk.CloudStorage as well as MessageHandler.
     */
    MessageHandler getCloudStorageService();
    ConferenceRoomService getConferenceRoomService();
    CallService getCallService();

    @Override
    default com.ixroto.kandy.api.KandySdk.Calls getCalls() {
        return getCallService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.AddressBook getAddressBook() {
        return getAddressBookService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Chat getChat() {
        return getMessageService();
    }

    @Override
    default com.ixroto.kandy.api.services.group.GroupsApi getGroups() {
        return getGroupChatService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.History getHistory() {
        return getEventsService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Location getLocation() {
        return getLocationService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Push getPush() {
        return getPushService();
    }

    @Override
    default com.ixroto.kandy.api.services.profile.UserProfileApi getProfile() {
        return getProfileService();
    }

    /**
     * The billing accessor is named i and, like the others, returns the getter's result unchanged.
     */
    @Override
    default com.ixroto.kandy.api.KandySdk.Billing i() {
        return getUsageService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.CloudStorage getCloudStorage() {
        return getCloudStorageService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Conference getConference() {
        return getConferenceRoomService();
    }

    /**
     * Does not depend on the implementing object. Every implementation that keeps this default
     * shares the same PresenceService instance.
     */
    @Override
    default com.ixroto.kandy.api.KandySdk.Presence getPresence() {
        return com.ixroto.kandy.presence3.PresenceService.getInstance();
    }
}
