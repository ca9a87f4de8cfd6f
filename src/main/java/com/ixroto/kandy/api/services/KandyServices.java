package com.ixroto.kandy.api.services;

import com.ixroto.kandy.api.messaging.MessageHandler;
import com.ixroto.kandy.api.services.addressbook.AddressBookCallback;
import com.ixroto.kandy.api.services.billing.UsageListener;
import com.ixroto.kandy.api.services.calls.CallService2;
import com.ixroto.kandy.api.services.chats.MessageStore;
import com.ixroto.kandy.api.services.conference.ConferenceRoomService;
import com.ixroto.kandy.api.services.group.GroupChatOperations;
import com.ixroto.kandy.api.services.location.LocationCallback;
import com.ixroto.kandy.api.services.events2.EventsListener;
import com.ixroto.kandy.api.services.profile.ProfileService;
import com.ixroto.kandy.api.services.push.PushService2;

/**
 * Single access point to every service. Each getter returns the interface type declared here, so
 * callers depend only on these contracts and never on the implementing classes.
 */
public interface KandyServices {

    AddressBookCallback getAddressBookService();
    MessageStore getMessageService();
    GroupChatOperations getConferenceService();
    EventsListener getPresenceService();
    LocationCallback getGroupService();
    PushService2 getSubscriptionService();
    ProfileService getNotificationService();
    UsageListener getUsageService();
    MessageHandler getConfiguration();
    ConferenceRoomService getMediaService();
    CallService2 getCallService();
}
