package com.ixroto.kandy.rest.api;

import com.ixroto.kandy.api.call.CallListener;
import com.ixroto.kandy.api.call.CallStateListener;
import com.ixroto.kandy.api.call.ChannelType;
import com.ixroto.kandy.api.call.MessageListener;
import com.ixroto.kandy.api.call.NotificationListener;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.ProvisionDataCallback;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.rest.handlers.AccessTokenResponseHandler;

/**
 * REST-related code for pre sign-in methods.
 */
public interface RestRequests {
    /**
     * Fetch the provisioning info required for enabling the call.
     *
     * @param listener The listener to receive the provisioning info
     *                 or an error.
     */
    void requestProvisionInfo(CallListener listener);

    /**
     * Fetch the application version required for auto-update feature.
     *
     * @param listener The listener to receive String with the application version
     *                 or an error.
     */
    void requestAppVersion(MessageHandler listener);

    /**
     * Fetch provisioning data for the given user URI. Like the other requests here, it returns
     * nothing; the outcome goes to the callback, not back to the caller.
     */
    void requestCallAccess(UserUri userUri, ProvisionDataCallback callback);

    /**
     * Fetch the device info.
     *
     * @param listener Listener to receive device info.
     */
    void requestDeviceInfo(VoidCallback listener);

    /**
     * Get the user provisioning.
     *
     * @param useDeviceId Kandy device id
     * @param listener Listener to receive provisioning info.
     */
    void requestUserProvision(String useDeviceId, MessageListener listener);

    /**
     * Get the user existence.
     *
     * @param phoneNumber Phone number of the user
     * @param userId UserId of the user, not include domain
     * @param listener NotificationListener to receive the existence result.
     */
    void requestUserExistence(String phoneNumber, String userId, NotificationListener listener);

    /**
     * Fetch the user provisioning info required to connect using credentials.
     *
     * @param accessToken Access token.
     * @param domainName Domain name.
     */
    void requestUserProvisionInfo(String accessToken, String domainName, UserProvisionInfoCallback listener);

    /**
     * Request a domain access token.
     *
     * @param domainName A valid and registered domain name.
     * @param apiSecret A valid API secret key for that domain.
     * @param listener An event listener
     */
    void requestDomainAccessToken(String domainName, String apiSecret,
            AccessTokenResponseHandler listener);

    /**
     * Request validation of user credentials.
     *
     * @param domainName Domain name.
     * @param accessToken Domain access token.
     * @param apiKey User API key.
     * @param listener Call state listener.
     */
    void requestValidation(String domainName, String accessToken, String apiKey, CallStateListener listener);


    /**
     * Request user token used for provisioning.
     *
     * @param domainName Domain name.
     * @param apiKey User API key.
     * @param listener Access token listener.
     */
    void requestUserAccessToken(final String domainName, final String apiKey,
                                final AccessTokenResponseHandler listener);

    /**
     * Create a user with the given phone number and user id in the given domain, through the given
     * channel type. allowNotifications is passed along with the request, and the int result goes
     * to the callback.
     */
    void createUser(ChannelType channelType, String phoneNumber, String userId, String domain, boolean
            allowNotifications, IntCallback listener);
}
