package com.ixroto.kandy.api.services.calls;

public class UserAddress {
    private final String name;
    private final String domain;
    private final com.ixroto.kandy.api.services.calls.UserAddressType type;

    /** A user address, "name@domain" or a bare name. */
    public UserAddress(String uri) throws com.ixroto.kandy.api.error.KandyBaseException {
        this(uri, com.ixroto.kandy.api.services.calls.UserAddressType.CONTACT);
    }

    /** Fails, as the SDK's address does, with its illegal argument exception (KandyBaseException). */
    public UserAddress(String uri, com.ixroto.kandy.api.services.calls.UserAddressType type) throws com.ixroto.kandy.api.error.KandyBaseException {
        if (uri == null) {
            throw new com.ixroto.kandy.api.error.KandyGeneralException("uri is null");
        }
        int at = uri.indexOf('@');
        this.name = at < 0 ? uri : uri.substring(0, at);
        this.domain = at < 0 ? null : uri.substring(at + 1);
        this.type = type;
    }

    /** The full address. */
    public String a() {
        return domain == null ? name : name + "@" + domain;
    }

    /** The address with the session's domain added when it has none. */
    public static String a(String uri) {
        return UserUri.normalizeUri(uri);
    }

    /** The user name without the domain. */
    public String b() {
        return name;
    }

    public String c() {
        return domain;
    }

    public com.ixroto.kandy.api.services.calls.UserAddressType d() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserAddress && ((UserAddress) o).a().equals(a()) && ((UserAddress) o).type == type;
    }

    @Override
    public int hashCode() {
        return a().hashCode();
    }

    @Override
    public String toString() {
        return a();
    }
}
