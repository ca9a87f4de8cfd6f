/*
 * Static entry point of the SDK for the app. initialize and setListener pass straight to Kandy,
 * and each getter asks KandyCore on every call and returns what it gives, so KandySdk keeps no
 * state of its own. The nested interfaces are the shapes those getters hand out. CallsApi backs
 * Signup, and KandyApi backs Settings, with default methods that forward onto the core's own
 * methods. ApiAdapters converts the records and listeners these interfaces take into the core's
 * types.
 */
package com.ixroto.kandy.api;

public final class KandySdk {
    /**
     * Not instantiable; everything is static or nested.
     */
    private KandySdk() {
    }

    /**
     * The context and both credentials go to Kandy.initialize unchanged.
     */
    public static void initialize(android.content.Context context, String apiKey, String apiSecret) {
        com.ixroto.kandy.api.Kandy.initialize(context, apiKey, apiSecret);
    }

    /**
     * The ReportStore goes to Kandy.setListener unchanged.
     */
    public static void setListener(com.ixroto.kandy.api.error.ReportStore reportHandler) {
        com.ixroto.kandy.api.Kandy.setListener(reportHandler);
    }

    /**
     * KandyCore's state manager, typed as SessionState. ApiAdapters.uri reads the domain through
     * this call each time it builds an address.
     */
    public static com.ixroto.kandy.api.services.events.SessionState getSession() {
        return com.ixroto.kandy.core.KandyCore.getInstance().getStateManager();
    }

    /**
     * The object from KandyCore.getCallsApi serves as Signup. CallsApi, which extends Signup,
     * supplies the default bodies that bridge to CallService.
     */
    public static Signup getSignup() {
        return com.ixroto.kandy.core.KandyCore.getCallsApi();
    }

    /**
     * Connection is answered by the object KandyCore.getChatApi returns.
     */
    public static Connection getConnection() {
        return com.ixroto.kandy.core.KandyCore.getChatApi();
    }

    /**
     * Fetched from the KandyCore instance on each call; nothing is cached here.
     */
    public static Services getServices() {
        return com.ixroto.kandy.core.KandyCore.getInstance().getServices();
    }

    /**
     * The object from KandyCore.getKandyApi. KandyApi's defaults map several Settings methods onto
     * getApiKey, setApiKey, isSecure, setSecure, setAutoReconnect, reset and setNotify.
     */
    public static Settings getSettings() {
        return com.ixroto.kandy.core.KandyCore.getKandyApi();
    }

    /** Writes the SDK's log to the log file. */
    public static com.ixroto.kandy.api.error.KandyLog getLogger() {
        // The logger comes from the KandyCore instance on each call.
        return com.ixroto.kandy.core.KandyCore.getInstance().getLogger();
    }

    /** Session and current user. */
    public interface Session {
        /** The signed-in user. */
        com.ixroto.kandy.api.services.events.KandyUser a();
        /** The domain the SDK works in. */
        com.ixroto.kandy.api.services.events.Identity b();
        /** Offset of the server clock from the device clock, in milliseconds. */
        long c();
        /** Stores the server configuration. */
        void a(org.json.JSONObject configuration);
    }

    /** Sign-up and validation. */
    public interface Signup {
        /**
         * CallsApi converts the user with ApiAdapters.uri and asks KandyCore's profile service for
         * the profile, so an unconvertible user is passed on as null.
         */
        void a(com.ixroto.kandy.api.services.calls.UserAddress user, com.ixroto.kandy.api.services.j.ProfileResultCallback listener);
        /**
         * CallsApi maps SMS and CALL to ChannelType and passes the rest to CallService.signup in
         * order. On success the listener gets an int, the validation length.
         */
        void a(com.ixroto.kandy.api.call.ValidationChannel channel, String userId, String country, String cliPrefix, boolean automaticLogin, com.ixroto.kandy.api.services.events.ValidationRequestListener listener);
        /**
         * Goes through CallService.deactivate wrapped by ApiAdapters.voidCallback, so a null
         * listener is allowed.
         */
        void a(com.ixroto.kandy.api.services.events.OperationCallback listener);
        /**
         * Success delivers a HeaderEnhancementInfo; failure delivers a code and a text.
         */
        void a(com.ixroto.kandy.api.b.HeaderEnhancementListener listener);
        /**
         * Success delivers the signed-up user cast to UserDetails.
         */
        void a(String email, com.ixroto.kandy.api.call.UserDetailsListener listener);
        /**
         * Served by SignupCoreService directly, not through CallService.
         */
        void a(String countryCode, String phoneNumber, com.ixroto.kandy.api.services.events.ProvisionInfoListener listener);
        /**
         * CallsApi passes the three strings to CallService.validation in this order. On success it
         * answers with an AccountInfo read from the session.
         */
        void a(String userId, String activationCode, String password, com.ixroto.kandy.api.call.ValidationListener listener);
    }

    /** Connection and registration. */
    public interface Connection {
        /**
         * Returned directly, not through a listener.
         */
        com.ixroto.kandy.api.session.ConnectionStatus a();
        /**
         * ApiAdapters.connection can wrap a LoginListener as a ConnectionListener; a null listener
         * then drops both the result and the error events.
         */
        void a(com.ixroto.kandy.api.services.calls.UserAddress user, String password, com.ixroto.kandy.api.session.LoginListener listener);
        /**
         * Takes the same listener type as the password login, so both paths report the same way.
         */
        void a(String accessToken, com.ixroto.kandy.api.session.LoginListener listener);
        /** Disconnects. */
        void b();
        /**
         * a and b take the same listener type. ApiAdapters.session yields one SessionListener per
         * app listener while it is still held, so the same adapter can be matched by both.
         */
        void a(com.ixroto.kandy.api.a.ConnectionStatusListener listener);
        void b(com.ixroto.kandy.api.a.ConnectionStatusListener listener);
        /** Logs out. */
        void a(com.ixroto.kandy.api.session.LogoutListener listener);
    }

    /** The feature services. */
    public interface Services {
        /**
         * Each getter returns one feature interface; Billing is reached through i().
         */
        Calls getCalls();
        AddressBook getAddressBook();
        Chat getChat();
        com.ixroto.kandy.api.services.group.GroupsApi getGroups();
        History getHistory();
        Location getLocation();
        Push getPush();
        com.ixroto.kandy.api.services.profile.UserProfileApi getProfile();
        Billing i();
        CloudStorage getCloudStorage();
        Conference getConference();
        Presence getPresence();
    }

    /** Presence: the users' last-seen dates. */
    public interface Presence {
        /**
         * Takes an ArrayList, the type ApiAdapters.records returns, so a converted list can be
         * passed straight in.
         */
        void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> records, com.ixroto.kandy.api.services.i.LastSeenCallback listener);
    }

    /** Global SDK settings. */
    public interface Settings {
        /** The SDK configuration as JSON text. */
        String a();
        /** Turns the websocket off. */
        void a(boolean disableWebSocket);
        /** The host URL. */
        void a(String hostUrl);
        /**
         * KandyApi's defaults cover neither b, d nor the boolean e, so whatever implements
         * Settings must supply them.
         */
        void b(boolean certificatePinning);
        /** Whether WebRTC logs are on. */
        boolean c();
        /**
         * KandyApi forwards this to setSecure, and c() reads isSecure, so the two work as a pair.
         */
        void c(boolean webRtcLogs);
        void d(boolean sendChatAck);
        /** Applies the settings. */
        void e();
        void e(boolean loginWithoutPassword);
        /**
         * KandyApi's default forwards the flag to setNotify.
         */
        void f(boolean credentialsInHeader);
    }

    /** Calls. */
    public interface Calls {
        /** Whether a GSM call is going on. */
        boolean a();
        /**
         * The three call overloads differ in their arguments: a callee with a media type, a caller
         * and callee pair, or a caller with a raw number and a privacy mode. Each returns the
         * OutgoingKandyCall directly.
         */
        com.ixroto.kandy.api.services.calls.OutgoingKandyCall a(com.ixroto.kandy.api.services.calls.UserAddress callee, com.ixroto.kandy.api.services.calls.CallMediaType mode);
        com.ixroto.kandy.api.services.calls.OutgoingKandyCall a(com.ixroto.kandy.api.services.calls.UserAddress caller, com.ixroto.kandy.api.services.calls.UserAddress callee);
        com.ixroto.kandy.api.services.calls.OutgoingKandyCall a(com.ixroto.kandy.api.services.calls.UserAddress caller, String number, com.ixroto.kandy.api.services.calls.PrivacyMode privacyMode);
        /**
         * Unlike the overloads above, this one reports through a CallOperationListener instead of
         * returning a call.
         */
        void a(com.ixroto.kandy.api.services.calls.UserAddress caller, String callId, String otherCallId, com.ixroto.kandy.api.services.calls.CallOperationListener listener);
        /**
         * Same pairing as in Connection: ApiAdapters.callEvents yields one CallEventListener per
         * CallServiceListener while it is still held.
         */
        void a(com.ixroto.kandy.api.services.calls.CallServiceListener listener);
        void b(com.ixroto.kandy.api.services.calls.CallServiceListener listener);
        /**
         * Video settings are returned directly, not through a callback.
         */
        com.ixroto.kandy.api.services.calls.VideoSettings b();
    }

    /** Address book and block list. */
    public interface AddressBook {
        /** The domain directory. */
        void a(com.ixroto.kandy.api.services.addressbook.DirectoryCallback listener);
        /** The block list. */
        void a(com.ixroto.kandy.api.services.addressbook.BlockedContactsCallback listener);
        /** The personal address book. */
        void a(com.ixroto.kandy.api.services.addressbook.PersonalContactsCallback listener);
        /** Stores a personal contact. */
        void a(com.ixroto.kandy.api.services.a.PersonalContactRequest request, com.ixroto.kandy.api.services.a.StoredContactCallback listener);
        /** Removes a personal contact by its id. */
        void a(String contactId, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Unblocks the users. */
        void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, com.ixroto.kandy.api.services.addressbook.UnblockResultCallback listener);
        /** Blocks the users. */
        void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, com.ixroto.kandy.api.services.events.VoidCallback listener);
    }

    /** Chat messaging. */
    public interface Chat {
        /** Media download settings. */
        com.ixroto.kandy.api.services.chats.MediaSettings a();
        /** Fetches the pending messages. */
        void a(com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Sends a chat message. */
        void a(com.ixroto.kandy.api.services.chats.ChatMessage message, com.ixroto.kandy.api.services.events.MessageCallback listener);
        /** Sends an invite by SMS. */
        void a(com.ixroto.kandy.api.services.chats.w message, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Sends an SMS from the company name. */
        void a(com.ixroto.kandy.api.services.chats.w message, com.ixroto.kandy.api.services.events.StringCallback listener);
        /** Sends an SMS. */
        void b(com.ixroto.kandy.api.services.chats.w message, com.ixroto.kandy.api.services.events.StringCallback listener);
        /** Sends a typing indication. */
        void a(com.ixroto.kandy.api.services.events2.TypingIndicationItem item, com.ixroto.kandy.api.services.calls.UserAddress destination, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Marks the messages as received. */
        void a(java.util.ArrayList<com.ixroto.kandy.api.services.chats.KandyEventInfo> messages, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Marks the messages as read. */
        void b(java.util.ArrayList<java.util.UUID> messageIds, com.ixroto.kandy.api.services.events.VoidCallback listener);
    }

    /** History and event sync. */
    public interface History {
        /** Acknowledges the fetched events. */
        void a(com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Pulls a conversation's messages before the given time. */
        void a(com.ixroto.kandy.api.services.calls.UserAddress user, int count, long timestamp, com.ixroto.kandy.api.services.events2.ConversationPullCallback listener);
        /** Deletes the conversations with the users. */
        void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Deletes the events of a conversation. */
        void a(java.util.ArrayList<String> eventIds, com.ixroto.kandy.api.services.calls.UserAddress user, com.ixroto.kandy.api.services.events.VoidCallback listener);
        /** Pulls all conversations since the given time. */
        void a(long timestamp, com.ixroto.kandy.api.services.events2.ResultHandler listener);
    }

    /** Location. */
    public interface Location {
        void a(com.ixroto.kandy.api.services.location.LocationParams params, com.ixroto.kandy.api.services.events.OperationCallback listener);
    }

    /** Push token. */
    public interface Push {
        void a(android.content.Context context, java.util.Map<String, String> payload, com.ixroto.kandy.api.services.events.OperationCallback listener);
    }

    /** Billing. */
    public interface Billing {
        void a(com.ixroto.kandy.api.services.b.e listener);
    }

    /** Cloud storage. */
    public interface CloudStorage {
        /**
         * The two FileContent methods differ in that a also takes a size of type x and b does not.
         */
        void a(com.ixroto.kandy.api.services.c.FileContent message, com.ixroto.kandy.api.services.c.x size, com.ixroto.kandy.api.services.events.DownloadCallback listener);
        void a(com.ixroto.kandy.api.services.c.ImageContent image, com.ixroto.kandy.api.services.events.DownloadCallback listener);
        void b(com.ixroto.kandy.api.services.c.FileContent message, com.ixroto.kandy.api.services.events.DownloadCallback listener);
    }

    /** Multi-party conference. */
    public interface Conference {
        /**
         * Room creation takes the PIN flag, name display mode, invitees and orientation, and
         * reports the room through RoomCreatedCallback.
         */
        void a(boolean pinRequired, com.ixroto.kandy.api.services.conference.NameDisplayMode nameMode, com.ixroto.kandy.api.services.conference.ConferenceInviteesInfo invitees, com.ixroto.kandy.api.services.conference.ConferenceOrientation orientation, com.ixroto.kandy.api.services.conference.RoomCreatedCallback listener);
        /**
         * a is overloaded on the conference id alone and on the id with a participant; both report
         * through OperationCallback.
         */
        void a(String conferenceId, com.ixroto.kandy.api.services.events.OperationCallback listener);
        void a(String conferenceId, com.ixroto.kandy.api.services.conference.RoomDetailsCallback listener);
        void a(String conferenceId, java.util.ArrayList<com.ixroto.kandy.api.services.conference.ParticipantActionInfo> participants, com.ixroto.kandy.api.services.conference.ParticipantActionsCallback listener);
        void a(String conferenceId, com.ixroto.kandy.api.services.conference.ConferenceInviteesInfo invitees, com.ixroto.kandy.api.services.conference.InviteResultCallback listener);
        void a(String conferenceId, String participant, com.ixroto.kandy.api.services.events.OperationCallback listener);
        /**
         * a and b take the same ConferenceListener type.
         */
        void a(com.ixroto.kandy.api.services.conference.ConferenceListener listener);
        void b(com.ixroto.kandy.api.services.conference.ConferenceListener listener);
    }
}
