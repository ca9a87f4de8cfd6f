package com.ixroto.mobile.api;

import com.ixroto.mobile.RegistrationService;
import com.ixroto.mobile.api.services.addressbook.AddressBookServiceInterface;
import com.ixroto.mobile.api.services.call.CallServiceInterface;
import com.ixroto.mobile.api.services.calllog.CallLogServiceInterface;
import com.ixroto.mobile.api.services.im.ImServiceInterface;
import com.ixroto.mobile.api.services.presence.PresenceServiceInterface;
import com.ixroto.mobile.api.services.push.PushServiceInterface;

/**
 * ServiceProviderInterface provides access to the SDK's service objects.
 */
public interface ServiceProviderInterface {

    /**
     * Gets the version number of the SDK.
     *
     * @return the version number of the SDK.
     */
    String getVersion();

    /**
     * Gets the object to manipulate call logs.
     *
     * @return an object to perform operations in call logs.
     */
    CallLogServiceInterface getCallLogService();
    
    /**
     * Gets the object to perform operations in an Instant Message.
     *
     * @return an object to perform operations in an Instant Message.
     */
    ImServiceInterface getIMService();
    
    /**
     * Gets the object to perform operations in an address book service.
     *
     * @return an object to perform operations in an address book service.
     */
    AddressBookServiceInterface getAddressBookServiceService();
    
    /**
     * Gets the object to perform operations in a presence service.
     *
     * @return an object to perform operations in a presence service.
     */
    PresenceServiceInterface getPresenceService();
    
    /**
     * Gets the object to perform operations in a push notification service.
     *
     * @return an object to perform operations in a push notification service.
     */
    PushServiceInterface getPushService();

    /**
     * Gets the object to perform operations in a registration service.
     *
     * @return an object to perform operations in a registration service.
     */
    RegistrationService getRegistrationService();

    /**
     * Gets the object to perform operations in voice calls.
     *
     * @return an object to perform operations in voice calls.
     */
    CallServiceInterface getCallService();
}
