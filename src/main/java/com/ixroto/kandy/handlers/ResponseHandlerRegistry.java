/*
 * Declares one getter per handler area, with no state and no call order of its own. What a caller
 * receives is fixed by each getter's return type, which can name a different area than the getter
 * does: for example, getMessageHandlers returns a CountryCodeService and getProfileHandlers
 * returns a GroupCoreApi.
 */
package com.ixroto.kandy.handlers;

import com.ixroto.kandy.listener.callback.ResultCallback;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;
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

/**
 * @hide
 */
public interface ResponseHandlerRegistry {
    DispatchListener getCallHandlers();

    RestRequests getConferenceHandlers();

    CallService getDomainHandlers();

    /**
     * ContactCallbacks is the interface ContactHandlerBase implements, so objects of that base are
     * among those this getter can return.
     */
    ContactCallbacks getContactCallbacks();

    PresenceListener getGroupHandlers();

    ChatServiceHandlers getChatHandlers();

    ChatServiceCallbacks getFileHandlers();

    CountryCodeService getMessageHandlers();

    HandlerCallback getPresenceHandlers();

    GroupCoreApi getProfileHandlers();

    ProfileService getNotificationHandlers();

    ResultCallback getAccountHandlers();

    CloudStorageApi getBlockHandlers();

    ConferenceService  getSubscriptionHandlers();
}
