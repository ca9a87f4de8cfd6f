/*
 * Exposes provisioning requests such as signup, validation, user lookup, app version and
 * deactivation through the CallsApi interface as a lazily created singleton. Most methods log and
 * forward to the provisioning manager from the KandyCore components. signup checks its inputs and
 * pads the caller prefix before creating the user. When no session token is held, signup first
 * obtains a domain access token from the stored API key and secret and continues only from that
 * token callback; signupWithEmail always does so. Deactivation waits for a registration result
 * from the access manager, then clears access settings and sends the final request.
 */
package com.ixroto.kandy.provisioning;

import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.call.CallListener;
import com.ixroto.kandy.api.call.CallService;
import com.ixroto.kandy.api.call.CallStateListener;
import com.ixroto.kandy.api.call.ChannelType;
import com.ixroto.kandy.api.call.MessageListener;
import com.ixroto.kandy.api.call.NotificationListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.DomainUserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.JsonWrapper;
import com.ixroto.kandy.api.services.events.ProvisionDataCallback;
import com.ixroto.kandy.api.services.events.UserProvisionInfo;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.rest.handlers.AccessTokenResponseHandler;
import com.ixroto.kandy.provisioning.params.StringWrapper;

public final class ProvisioningImpl implements com.ixroto.kandy.api.call.CallsApi {

    private static ProvisioningImpl instance;

    private ProvisioningImpl() {
        KandyLog.logDebug("KandyProvisioning", "initialize KandyProvisioning");
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public synchronized static ProvisioningImpl getInstance() {
        if (instance == null) {
            instance = new ProvisioningImpl();
        }
        return instance;
    }

    @Override
    public void getHeaderEnhancementProvisionInfo(final CallListener callback) {
        KandyLog.logDebug("KandyProvisioning", "getHeaderEnhancementProvisionInfo: listener: " + callback);
        // The caller's listener goes directly to the manager with no wrapping.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestProvisionInfo(callback);
    }

    @Override
    public void signup(final ChannelType channelType, String phoneNumber, String twoLetterISOCountryCode, String callerPhonePrefix, final boolean resend, final IntCallback callback) {
        // Each rejected input below makes one onRequestFailed call with code 2002 and returns, so
        // no request is sent.
        KandyLog.logDebug("KandyProvisioning", "signup: phoneNumber: " + phoneNumber + " twoLetterISOCountryCode: " + twoLetterISOCountryCode + " callerPhonePRefix: " + callerPhonePrefix);

        // Checks run in the order phone number, country code, channel type, so only the first
        // failing input is reported; TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(phoneNumber)) {
            callback.onRequestFailed(2002, "invalid phone number: " + phoneNumber);
            return;
        }

        if (TextUtils.isEmpty(twoLetterISOCountryCode)) {
            callback.onRequestFailed(2002, "invalid two letter ISO country code: " + twoLetterISOCountryCode);
            return;
        }

        if (channelType == null) {
            callback.onRequestFailed(2002, "invalid validation methoud: " + channelType);
            return;
        }

        // Safe check to make sure no none digit is inside caller phone prefix
        final String callerPhonePrefixFinal;
        // A null or empty prefix skips all prefix checks and is passed on as it is by the else
        // branch.
        if (!TextUtils.isEmpty(callerPhonePrefix)) {
            int prefixLength = callerPhonePrefix.length();

            // Digits only: a prefix such as "+44" fails here before its length is looked at.
            if (!callerPhonePrefix.matches("[0-9]+")) {
                KandyLog.logWarn("KandyProvisioning", "requestCode: invalid paramater callerPhonePrefix: " + callerPhonePrefix);
                callback.onRequestFailed(2002, "Invalid caller phone prefix: " + callerPhonePrefix);
                return;
            } else if (prefixLength > 6) {
                KandyLog.logWarn("KandyProvisioning", "requestCode: invalid paramater callerPhonePrefix: " + callerPhonePrefix);
                callback.onRequestFailed(2002, "Invalid caller phone prefix: " + callerPhonePrefix);
                return;
            } else if (prefixLength < 6) {
                // Shorter prefixes are right-padded with zeros to six digits; for example "972"
                // has length 3, so 3 zeros are added and "972000" is sent.
                int numberOfZeros = 6 - prefixLength;
                String zeros = "";
                for (int i = 0; i < numberOfZeros; i++) {
                    zeros += "0";
                }
                callerPhonePrefixFinal = callerPhonePrefix + zeros;
            } else {
                // A prefix of exactly six digits is kept unchanged.
                callerPhonePrefixFinal = callerPhonePrefix;
            }
        } else {
            callerPhonePrefixFinal = callerPhonePrefix;
        }

        // The session token picks the path: with one, the user is created at once; without one, a
        // domain access token is fetched first.
        String sessionToken = KandyCore.getInstance().getStateManager().getAuthState().getSessionToken();

        if (!TextUtils.isEmpty(sessionToken)) {
            KandyCore.getInstance().getComponents().getProvisioningManager().createUser(channelType, phoneNumber, twoLetterISOCountryCode, callerPhonePrefixFinal, resend, callback);
        } else {
            // The API key and secret are only read on the token path, from the session service at
            // call time, and both must be non-empty.
            String apiKey = Kandy.getSessionService().getApiCredentials().getApiKey();
            if (TextUtils.isEmpty(apiKey)) {
                callback.onRequestFailed(2002, "invalid apiKey: " + apiKey);
                return;
            }

            String apiSecrete = Kandy.getSessionService().getApiCredentials().getApiSecret();
            if (TextUtils.isEmpty(apiSecrete)) {
                callback.onRequestFailed(2002, "invalid apiSecret: " + apiSecrete);
                return;
            }

            // createUser runs only inside onAccessTokenReceived, after the token request succeeds,
            // with the same validated arguments and padded prefix.
            KandyCore.getInstance().getComponents().getProvisioningManager().requestDomainAccessToken(apiKey, apiSecrete, new AccessTokenResponseHandler() {
                @Override
                public void onAccessTokenReceived(StringWrapper sessionTokenWrapper) {
                    KandyCore.getInstance().getComponents().getProvisioningManager().createUser(channelType, phoneNumber, twoLetterISOCountryCode, callerPhonePrefixFinal, resend, callback);
                }

                @Override
                public void handleEvent(int errorCode, String errorReason) {
                    // Token errors keep the server's error code rather than 2002, with the reason
                    // prefixed by "Signup failed: ".
                    if (callback != null) {
                        callback.onRequestFailed(errorCode, "Signup failed: " + errorReason);
                    }
                }
            });
        }
    }

    @Override
    public void getUserProvisionInfo(UserUri user, final UserProvisionInfoCallback callback) {
        KandyLog.logDebug("KandyProvisioning", "getUserProvisionInfo()");
        // The provision reply comes back as JSON and is read into the user provision info.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestCallAccess(user, new ProvisionDataCallback() {
            @Override
            public void onResult(JsonWrapper data) {
                // A new UserProvisionInfo is filled for each successful reply before it is handed
                // to the caller.
                UserProvisionInfo info = new UserProvisionInfo();
                info.loadFromJson(data.json);
                callback.onResult(info);
            }

            @Override
            public void handleEvent(int errorCode, String errorReason) {
                // Errors pass through with the code and reason unchanged.
                callback.handleEvent(errorCode, errorReason);
            }
        });
    }

    @Override
    public void getRecommendedAppVersion(final MessageHandler callback) {
        KandyLog.logDebug("KandyProvisioning", "getRecommendedAppVersion: listener: " + callback);
        KandyCore.getInstance().getComponents().getProvisioningManager().requestAppVersion(callback);
    }

    @Override
    public void deactivate(final VoidCallback callback) {
        KandyLog.logDebug("KandyProvisioning", "deactivate: ");

        // Deactivation only installs a registration listener here; the remaining work starts when
        // the access manager calls that listener.
        KandyCore.getInstance().getComponents().getAccessManager().setRegistrationListener(new RegistrationListener() {
            @Override
            public void onRegistrationResult() {
                KandyLog.logDebug("KandyProvisioning", "onLogoutSucceeded: ");
                finishDeactivate(callback);
            }

            @Override
            public void handleEvent(int reason, String err) {
                KandyLog.logDebug("KandyProvisioning", "onRequestFailed: responseCode: " + reason + " err: " + err);
                // A failed registration result still finishes deactivation, so the callback is
                // reached on both paths.
                finishDeactivate(callback);
            }
        });
    }

    private static void finishDeactivate(VoidCallback callback) {
        // The access settings (credentials) are cleared before the deactivate request is sent.
        KandyCore.getInstance().getComponents().getAccessManager().getAccessSettings().resetConfiguration();
        // The caller's VoidCallback is handed to requestDeviceInfo, which is where the caller is
        // called back.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestDeviceInfo(callback);
    }

    @Override
    public void signupWithEmail(String emailAddress, MessageListener callback) {
        // Unlike signup, this path always needs the API credentials because it never looks at the
        // session token; the key must be non-empty, while the secret is only checked for null.
        String apiKey = Kandy.getSessionService().getApiCredentials().getApiKey();
        if (apiKey == null || TextUtils.isEmpty(apiKey)) {
            callback.onRequestFailed(2002, "invalid apiKey: " + apiKey);
            return;
        }

        String apiSecrete = Kandy.getSessionService().getApiCredentials().getApiSecret();
        if (apiSecrete == null) {
            callback.onRequestFailed(2002, "invalid apiSecret: " + apiSecrete);
            return;
        }

        // The email is checked after the credentials, so missing credentials are reported first.
        if (emailAddress == null || TextUtils.isEmpty(emailAddress)) {
            callback.onRequestFailed(2002, "invalid email Address: " + emailAddress);
            return;
        }

        KandyCore.getInstance().getComponents().getProvisioningManager().requestDomainAccessToken(apiKey, apiSecrete, new AccessTokenResponseHandler() {
            @Override
            public void onAccessTokenReceived(StringWrapper responseMsg) {
                // The user provision request is sent only after the domain access token arrives.
                KandyCore.getInstance().getComponents().getProvisioningManager().requestUserProvision(emailAddress, callback);
            }

            @Override
            public void handleEvent(int errorCode, String errorReason) {
                if (callback != null) {
                    callback.onRequestFailed(errorCode, "Signup failed: " + errorReason);
                }
            }
        });
    }

    @Override
    public void checkUserExists(String userName, String domain, final NotificationListener listener) {
        KandyLog.logDebug("KandyProvisioning", "checkUserExists: listener: " + listener);
        // Forwarded unchanged, with the caller's listener.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestUserExistence(userName, domain, listener);
    }

    @Override
    public void getUserProvisionInfo(String userName, String domain, final DomainUserProvisionInfoCallback callback) {
        KandyLog.logDebug("KandyProvisioning", "getUserProvisionInfo()");
        // This overload works from a user name and domain and hands the caller's callback straight
        // to the manager, with no JSON conversion of its own.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestUserProvisionInfo(userName, domain, callback);
    }

    @Override
    public void validation(String phoneNumber, String validationCode, String twoLetterISOCountryCode, final CallStateListener listener) {
        KandyLog.logDebug("KandyProvisioning", "validation: phoneNumber: " + phoneNumber + " twoLetterISOCountryCode: " + twoLetterISOCountryCode);
        // Forwarded as given; unlike signup, no inputs are checked here.
        KandyCore.getInstance().getComponents().getProvisioningManager().requestValidation(phoneNumber, validationCode, twoLetterISOCountryCode, listener);
    }
}
