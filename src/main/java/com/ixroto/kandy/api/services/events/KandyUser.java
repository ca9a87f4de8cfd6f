package com.ixroto.kandy.api.services.events;

public interface KandyUser {
    String getPassword();
    String getUserId();
    String getKandyDeviceId();
    String getDeviceId();
    String getUser();
    String getPhoneNumber();
    String getVirtualPhoneNumber();
    String getCountryCode();
    /** The native device id. */
    String b();
    /** The user id. */
    String c();
    /** The user's phone number. */
    String f();
}
