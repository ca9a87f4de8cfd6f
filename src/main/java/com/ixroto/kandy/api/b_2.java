package com.ixroto.kandy.api;

public final class b_2 {
    private static Session session;
    private static Signup signup;
    private static Connection connection;
    private static Services services;
    private static Settings settings;

    private b_2() {
    }

    public static void a(android.content.Context context, String apiKey, String apiSecret) {
        com.ixroto.kandy.api.Kandy.initialize(context, apiKey, apiSecret);
    }

    public static void a(com.ixroto.kandy.api.error.b reportHandler) {
        reportHandler.getClass();
    }

    public static Session b() {
        return session;
    }

    public static Signup c() {
        return signup;
    }

    public static Connection d() {
        return connection;
    }

    public static Services e() {
        return services;
    }

    public static Settings f() {
        return settings;
    }

    /** Writes the SDK's log to the log file. */
    public static com.ixroto.kandy.api.error.KandyLog g() {
        return com.ixroto.kandy.core.KandyCore.getInstance().getLogger();
    }

    /** Session and current user. */
    public interface Session {
    }

    /** Sign-up and validation. */
    public interface Signup {
    }

    /** Connection and registration. */
    public interface Connection {
    }

    /** The feature services. */
    public interface Services {
        Calls a();
        AddressBook b();
        Chat c();
        com.ixroto.kandy.api.services.group.g d();
        History e();
        Location f();
        Push g();
        Profile h();
        Billing i();
        CloudStorage j();
        Conference k();
    }

    /** Global SDK settings. */
    public interface Settings {
    }

    /** Calls. */
    public interface Calls {
    }

    /** Address book and block list. */
    public interface AddressBook {
    }

    /** Chat messaging. */
    public interface Chat {
    }

    /** History and event sync. */
    public interface History {
    }

    /** Location. */
    public interface Location {
    }

    /** Push token. */
    public interface Push {
    }

    /** Profile, devices and voicemail greeting. */
    public interface Profile {
    }

    /** Billing. */
    public interface Billing {
    }

    /** Cloud storage. */
    public interface CloudStorage {
    }

    /** Multi-party conference. */
    public interface Conference {
    }
}
