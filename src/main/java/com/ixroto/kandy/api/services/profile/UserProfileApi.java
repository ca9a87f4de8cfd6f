package com.ixroto.kandy.api.services.profile;

/** Profile, devices and voicemail greeting, as the app calls them ({@link ProfileService}). */
public interface UserProfileApi {
    /** Removes the profile image. */
    void a(com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** The own profile. */
    void a(com.ixroto.kandy.api.services.j.ProfileResultCallback listener);
    /** The own profile. */
    void a(UserProfileResultCallback listener);
    /** The profile of the given user. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress user, UserProfileResultCallback listener);
    /** The profiles of the given users. */
    void a(java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> users, ProfileListResultCallback listener);
    /** The voicemail greetings (system, personal). */
    void a(VoicemailGreetingsCallback listener);
    /** Sets the profile image. */
    void a(android.net.Uri image, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** Whether read receipts are sent. */
    void a(boolean allowSendRead, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** Uploads the personal voicemail greeting. */
    void a(com.ixroto.kandy.api.services.chats.MediaContent greeting, com.ixroto.kandy.api.services.events.MessageCallback listener);
    /** Updates the own profile. */
    void a(UserProfileInfo params, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** Listens to changes of the read receipt setting. */
    void a(ReadReceiptSettingListener listener);
    void b(ReadReceiptSettingListener listener);
    /** Removes the devices of the given type (logs out the web sessions). */
    void a(String deviceType, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** The devices of the given type. */
    void a(String deviceType, com.ixroto.kandy.api.services.j.WebSessionsCallback listener);
    /** Sets the own device's display name. */
    void b(String name, com.ixroto.kandy.api.services.events.VoidCallback listener);
}
