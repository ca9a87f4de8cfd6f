package com.ixroto.kandy.spidr;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.call.core2.CallCoreService;
import com.ixroto.kandy.presence2.PresenceCore;
import com.ixroto.kandy.spidr.registration.SpidrRegistrationCore;
import com.ixroto.kandy.handlers.ResponseHandlerRegistry;
import com.ixroto.kandy.base.handler.callback.HandlerCallback;
import com.ixroto.kandy.call.core.spi.CallService;
import com.ixroto.kandy.message.base.control.ChatServiceHandlers;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.conference.service.ConferenceService;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.countrycode.service.CountryCodeService;
import com.ixroto.kandy.group.api.GroupCoreApi;
import com.ixroto.kandy.chat.sync.callbacks.ChatServiceCallbacks;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.profile.listener.ProfileService;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.rest.api.RestRequests;
import com.ixroto.kandy.listener.callback.ResultCallback;

/**
 * {@linkplain #getInstance() Singleton} that provides the SPiDR based SPI
 * implementations. Unsupported ones throw {@link UnsupportedOperationException}.
 * 
 */
public final class SpidrProvider implements ResponseHandlerRegistry {

    /**
     * Created lazily on the first getInstance() call and never replaced after that.
     */
    private static SpidrProvider instance;

    private SpidrProvider() {
        KandyLog.logDebug("SpidrProvider", "initialize SpidrProvider");
    }

    /**
     * Get {@link #instance}
     * 
     * @return instance
     */
    public static synchronized SpidrProvider getInstance() {
        // The check and the assignment run under the class lock, so concurrent first calls still
        // build only one instance.
        if (null == instance) {
            instance = new SpidrProvider();
        }
        return instance;
    }

    /**
     * Get implementation of {@link DispatchListener}
     */
    @Override
    public DispatchListener getCallHandlers() {
        // Returns the registration core's own singleton, so every call hands back the same object.
        return SpidrRegistrationCore.getInstance();
    }

    /**
     * Get implementation of {@link RestRequests}
     */
    @Override
    public RestRequests getConferenceHandlers() {
        // Not supported by this provider. Callers must expect an UnsupportedOperationException
        // here and in every other getter that throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link CallService}
     */
    @Override
    public CallService getDomainHandlers() {
        // Returns the shared call core service singleton rather than a new object per call.
        return CallCoreService.getInstance();
    }

    /**
     * Get implementation of {@link ContactCallbacks}
     */
    @Override
    public ContactCallbacks getContactCallbacks() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link PresenceListener}
     */
    @Override
    public PresenceListener getGroupHandlers() {
        // Returns the shared presence core singleton. This getter and the other two that return
        // one are the only ones that do not throw.
        return PresenceCore.getInstance();
    }

    /**
     * Get implementation of {@link ChatServiceHandlers}
     */
    @Override
    public ChatServiceHandlers getChatHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link ChatServiceCallbacks}
     */
    @Override
    public ChatServiceCallbacks getFileHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link CountryCodeService}
     */
    @Override
    public CountryCodeService getMessageHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link HandlerCallback}
     */
    @Override
    public HandlerCallback getPresenceHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link GroupCoreApi}
     */
    @Override
    public GroupCoreApi getProfileHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link ProfileService}
     */
    @Override
    public ProfileService getNotificationHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link ResultCallback}
     */
    @Override
    public ResultCallback getAccountHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link CloudStorageApi}
     */
    @Override
    public CloudStorageApi getBlockHandlers() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get implementation of {@link ConferenceService}
     */
    @Override
    public ConferenceService getSubscriptionHandlers() {
        throw new UnsupportedOperationException();
    }
}
