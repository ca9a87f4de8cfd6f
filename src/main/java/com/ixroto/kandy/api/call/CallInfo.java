package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.calls.UserUri;

/**
 * Read-only view of the header enhancement provision info; no setters are declared.
 */
public interface CallInfo extends com.ixroto.kandy.api.b.HeaderEnhancementInfo {
    boolean getOtpRequired();

    boolean getIp2pstn();

    String getUserAccessToken();

    UserUri getFullUserId();

    String getOperator();

    String getNewMsisdn();

    @Override
    default boolean a() {
        return getOtpRequired();
    }

    @Override
    default boolean b() {
        return getIp2pstn();
    }

    @Override
    default String c() {
        return getUserAccessToken();
    }

    /** The full user id; its a() is the address. */
    @Override
    default com.ixroto.kandy.api.b.FullUserId d() {
        final UserUri uri = getFullUserId();
        return uri == null ? null : uri::getUri;
    }

    @Override
    default String e() {
        return getOperator();
    }

    @Override
    default String f() {
        return getNewMsisdn();
    }
}
