package com.ixroto.kandy.api.services.calls;

import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.Statistics;

import java.util.List;

import org.json.JSONArray;

/**
 * A class to represent a KandyRecord. It contains both the uri as a String and the type KandyRecord.<br> <br>
 * ADDRESS_TYPE_CONTACT KandyRecord type refers to the KandyRecord of the user.<br>
 * ADDRESS_TYPE_GROUP KandyRecord type refers to the KandyRecord of the group, in case it should be used in
 * Kandy Group Service.<br>
 */
public final class UserUri implements Statistics {

    /**
     * Converts address list to JSONArray.
     *
     * @param to - collection of addresses
     * @return JSonArray of strings which contains  KandyRecord as strings
     */
    public static JSONArray toJsonArray(final List<UserUri> to) {
        // A null list gives an empty array; null entries and entries with an empty uri are
        // skipped, and duplicates are kept.
        JSONArray array = new JSONArray();
        if (to == null) {
            return array;
        }

        for (UserUri address : to) {
            if (address != null && !TextUtils.isEmpty(address.getUri())) {
                array.put(address.getUri());
            }
        }
        return array;
    }

    private AddressType type;
    private String uri;
    private String userName;
    private String domain;

    /**
     * Initialize uri with Address type as {@link AddressType#CONTACT}.
     *
     * @param uri should be of the format user@domain
     * @throws KandyGeneralException if uri does not contain a at sign
     */
    public UserUri(final String uri) throws KandyGeneralException {
        this(uri, AddressType.CONTACT);
    }

    /**
     * Initialize uri with Address type
     *
     * @param uri  should be of the format user@domain
     * @param type the type of Kandy KandyRecord
     * @throws KandyGeneralException if uri does not contain a at sign
     */
    public UserUri(final String uri, final AddressType type) throws KandyGeneralException {
        // This only checks for an at sign, so either side of it may still be empty.
        if (uri == null || !uri.contains("@")) {
            throw new KandyGeneralException("The uri must be in form of user@domain");
        }
        this.uri = uri;
        // split drops trailing empty pieces, so "@" yields no parts and "user@" yields only the
        // username.
        String[] parts = uri.split("@");
        if (parts.length == 0) {
            throw new KandyGeneralException("The uri must be in form of user@domain");
        }
        this.userName = parts[0];
        this.domain = "";
        // Only the second piece becomes the domain; for "a@b@c" the domain is "b" while uri keeps
        // the full text.
        if (parts.length > 1) {
            this.domain = parts[1];
        } else {
            KandyLog.logDebug("KandyRecord", "KandyRecord: no domain in KandyRecord uri");
        }
        this.type = type;
    }

    /**
     * Initialize uri with Address type as {@link AddressType#CONTACT}.
     *
     * @param userName account username
     * @param domain   account domain.
     * @throws KandyGeneralException is thrown if @param userName is null or @param domain is empty.
     */
    public UserUri(final String userName, final String domain) throws KandyGeneralException {
        this(userName, domain, AddressType.CONTACT);
    }

    /**
     * Initialize uri with Address type
     *
     * @param userName account username
     * @param domain   account domain
     * @param type     the type of Kandy KandyRecord
     * @throws KandyGeneralException if userName is null or domain is empty
     */
    public UserUri(final String userName, final String domain, final AddressType type)
            throws KandyGeneralException {

        if (userName == null) {
            throw new KandyGeneralException("Invalid username");
        }

        // TextUtils.isEmpty also covers null, so an empty domain is rejected here while an empty
        // userName is accepted.
        if (domain == null || TextUtils.isEmpty(domain)) {
            throw new KandyGeneralException("Invalid user domain");
        }

        this.userName = userName;
        this.domain = domain;
        this.uri = userName + "@" + domain;
        this.type = type;
    }

    /**
     * Normalizes uri by appending the session domain when the uri has none.
     */
    public static String normalizeUri(final String uri) {
        KandyLog.logDebug("KandyRecord", "normalize: uri: " + uri);
        String normalizedUri = null;
        // Uris that already have an at sign, and null, are returned unchanged; "bob" with session
        // domain "d" becomes "bob@d".
        if (uri != null && !uri.contains("@")) {
            String domain = Kandy.getSessionService().getSession().getDomain();
            // Without a session domain the uri is returned as given.
            if (domain != null) {
                normalizedUri = uri + "@" + domain;
                KandyLog.logDebug("KandyRecord", "normalized: uri: " + normalizedUri);
            }
        }
        if (normalizedUri == null) {
            normalizedUri = uri;
        }
        return normalizedUri;
    }

    public String getUri() {
        return uri;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public AddressType getType() {
        return type;
    }

    /**
     * Equality needs the same uri and type; hashCode uses uri alone, which stays consistent
     * because equal objects share a uri.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserUri other = (UserUri) obj;
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }
        return type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return "KandyRecord " + "[uri= " + uri + " type= " + type + " userName= " + userName + " domain= " + domain + "]";
    }
}
