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

/**
 * Single access point to every service. Each getter returns the interface type declared here, so
 * callers depend only on these contracts and never on the implementing classes.
 */
public interface KandyServices extends com.ixroto.kandy.api.KandySdk.Services {

    AddressBookCallback getAddressBookService();
    MessageStore getMessageService();
    GroupChatOperations getConferenceService();
    EventsListener getPresenceService();
    LocationCallback getGroupService();
    PushService getPushService();
    ProfileService getProfileService();
    UsageListener getUsageService();
    MessageHandler getConfiguration();
    ConferenceRoomService getMediaService();
    CallService getCallService();

    @Override
    default com.ixroto.kandy.api.KandySdk.Calls a() {
        return getCallService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.AddressBook b() {
        return getAddressBookService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Chat c() {
        return getMessageService();
    }

    @Override
    default com.ixroto.kandy.api.services.group.GroupsApi d() {
        return getConferenceService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.History e() {
        return getPresenceService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Location f() {
        return getGroupService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Push g() {
        return getPushService();
    }

    @Override
    default com.ixroto.kandy.api.services.profile.UserProfileApi h() {
        return getProfileService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Billing i() {
        return getUsageService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.CloudStorage j() {
        return getConfiguration();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Conference k() {
        return getMediaService();
    }

    @Override
    default com.ixroto.kandy.api.KandySdk.Presence l() {
        return com.ixroto.kandy.presence3.PresenceService.getInstance();
    }
}
