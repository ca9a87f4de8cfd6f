/*
 * Default methods that adapt the app-facing Signup calls onto CallService's callback-based
 * methods, which the implementing class supplies. Each one wraps the app listener in an anonymous
 * callback: onResult forwards the result, and handleEvent forwards the error code and text.
 * Profile lookup and phone provision info skip CallService and go to KandyCore's profile service
 * and to SignupCoreService. checkNumberHinted and a listener overload of getRecommendedAppVersion
 * are extra entry points built the same way.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.KandyUser;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.UserProvisionInfo;
import com.ixroto.kandy.chat.service.SignupCoreService;

/** The provisioning calls as the core hands them out; the app reaches them as {@link KandySdk.Signup}. */
public interface CallsApi extends CallService, KandySdk.Signup {

    /** The profile of the given user. */
    @Override
    default void a(UserAddress user, com.ixroto.kandy.api.services.j.ProfileResultCallback listener) {
        // ApiAdapters.uri returns null for a null user or an address UserUri rejects, and that
        // null is handed to the profile service as is.
        com.ixroto.kandy.core.KandyCore.getInstance().getServices().getProfileService()
                .fetchUserProfile(ApiAdapters.uri(user), listener);
    }

    /** Asks for a validation code by SMS or call; an e-mail channel is refused as invalid. */
    @Override
    default void a(ValidationChannel channel, String userId, String country, String cliPrefix, boolean automaticLogin,
            final com.ixroto.kandy.api.services.events.ValidationRequestListener listener) {
        // Only SMS and CALL map to a ChannelType; any other value, including null, passes null to
        // signup. The arguments keep their order, so userId becomes the source, country the
        // destination, cliPrefix the content and automaticLogin the enabled flag.
        ChannelType type = channel == ValidationChannel.SMS ? ChannelType.SMS : channel == ValidationChannel.CALL ? ChannelType.CALL : null;
        // The listener is not null-checked here, unlike in ApiAdapters.voidCallback, so it must be
        // non-null once a result or error arrives.
        signup(type, userId, country, cliPrefix, automaticLogin, new IntCallback() {
            @Override
            public void onResult(int validationLength) {
                listener.a(validationLength);
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }

    /** Deactivates the user. */
    @Override
    default void a(com.ixroto.kandy.api.services.events.OperationCallback listener) {
        // Goes through ApiAdapters.voidCallback, so this is the one method here that accepts a
        // null listener.
        deactivate(ApiAdapters.voidCallback(listener));
    }

    /** Header enhancement provision info. */
    @Override
    default void a(final com.ixroto.kandy.api.b.HeaderEnhancementListener listener) {
        getHeaderEnhancementProvisionInfo(new CallListener() {
            @Override
            public void onResult(CallInfo info) {
                // The CallInfo object itself is passed on as the HeaderEnhancementInfo.
                listener.a(info);
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }

    /** Signs up by e-mail. */
    @Override
    default void a(String email, final UserDetailsListener listener) {
        signupWithEmail(email, new MessageListener() {
            @Override
            public void onResult(KandyUser user) {
                // The cast requires the KandyUser from the service to be a UserDetails; any other
                // type throws ClassCastException when the result arrives.
                listener.a((com.ixroto.kandy.api.services.events.UserDetails) user);
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }

    /** The provision info of a phone number. */
    @Override
    default void a(String countryCode, String phoneNumber, com.ixroto.kandy.api.services.events.ProvisionInfoListener listener) {
        requestProvisionInfo(countryCode, phoneNumber, listener);
    }

    default void requestProvisionInfo(String countryCode, String phoneNumber,
            final com.ixroto.kandy.api.services.events.ProvisionInfoListener listener) {
        // Uses the SignupCoreService singleton, not CallService.getUserProvisionInfo.
        SignupCoreService.getInstance().requestUserProvisionInfo(countryCode, phoneNumber, new UserProvisionInfoCallback() {
            @Override
            public void onResult(UserProvisionInfo info) {
                listener.a(info);
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }

    /** Validates the code sent to the phone; the account comes from the session the answer fills. */
    @Override
    default void a(String phoneNumber, String activationCode, String countryCode, final ValidationListener listener) {
        // The three strings go to validation as source, destination and call id, in that order.
        validation(phoneNumber, activationCode, countryCode, new CallStateListener() {
            @Override
            public void onSuccess(MessageInfo info) {
                // The user object is captured here, and its getters run each time the AccountInfo
                // is asked. The domain string is fixed at this moment. Both are read from the
                // session only after success.
                final com.ixroto.kandy.api.services.events.User user = KandySdk.getSession().getKandyUser();
                final String domain = KandySdk.getSession().b().getDomain();
                listener.a(new AccountInfo() {
                    @Override
                    public String a() {
                        return user.getUserId();
                    }

                    @Override
                    public String b() {
                        return user.getPassword();
                    }

                    @Override
                    public String c() {
                        return domain;
                    }

                    @Override
                    public String d() {
                        return user.getAccessToken();
                    }
                });
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }

    /** Whether the number is a user of the domain (a hinted number); a failure carries its code as "code". */
    default void checkNumberHinted(String number, String domain,
            final com.talsatix.comm.CallService.CheckNumberHintedCallback callback) {
        checkUserExists(number, domain, new NotificationListener() {
            @Override
            public void onResult(com.ixroto.kandy.provisioning.params.BooleanWrapper exists) {
                // Boolean.TRUE.equals turns a null value into false, but exists itself must not be
                // null.
                callback.onNumberHintedSuccess(Boolean.TRUE.equals(exists.getValue()));
            }

            @Override
            public void handleEvent(int code, String err) {
                // A new Bundle is made for each failure and handed to the callback with the error
                // text as the message.
                android.os.Bundle data = new android.os.Bundle();
                data.putInt("code", code);
                callback.onNumberHintedError(err, data);
            }
        });
    }

    /** The lowest app version the server still supports. */
    default void getRecommendedAppVersion(final com.ixroto.kandy.api.services.events.h listener) {
        // The anonymous MessageHandler argument selects CallService's getRecommendedAppVersion,
        // not this overload, so the call does not recurse.
        getRecommendedAppVersion(new MessageHandler() {
            @Override
            public void handleMessage(String version) {
                listener.a(version);
            }

            @Override
            public void handleEvent(int code, String err) {
                listener.a(code, err);
            }
        });
    }
}
