package com.ixroto.kandy.api.services.profile;

/** A profile as the app reads it (UserProfileParams). */
public interface UserProfileInfo extends com.ixroto.kandy.api.services.j.g {
    void setImage(android.net.Uri src) throws com.ixroto.kandy.api.error.KandyGeneralException;
    String getFirstName();
    com.ixroto.kandy.api.services.calls.UserUri getFullUserId();
    org.json.JSONObject getPrivateData();
    void setPrivateData(org.json.JSONObject privateData);

    /** Sets the image file. */
    default void a(android.net.Uri src) throws com.ixroto.kandy.api.d.SdkException {
        setImage(src);
    }

    /** The first name. */
    default String b() {
        return getFirstName();
    }

    default void b(org.json.JSONObject privateData) {
        setPrivateData(privateData);
    }

    /** The user the profile belongs to. */
    default com.ixroto.kandy.api.services.calls.UserAddress f() {
        return com.ixroto.kandy.api.ApiAdapters.record(getFullUserId());
    }

    default org.json.JSONObject g() {
        return getPrivateData();
    }
}
