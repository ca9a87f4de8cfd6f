package com.ixroto.kandy.call.core.base;

/**
 * PSTN addresses: a user part that is a phone number ("+4930123", "4930123") under any domain.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * True when the user part of the uri (after an optional "sip:" or "tel:" scheme, before the
     * at sign) is an optional plus followed by digits only.
     */
    public static boolean isPstnUri(final String uri) {
        if (uri == null) {
            return false;
        }
        String user = uri;
        int colon = user.indexOf(':');
        if (colon >= 0 && (user.startsWith("sip:") || user.startsWith("tel:"))) {
            user = user.substring(colon + 1);
        }
        int at = user.indexOf('@');
        if (at >= 0) {
            user = user.substring(0, at);
        }
        if (user.startsWith("+")) {
            user = user.substring(1);
        }
        return user.length() > 0 && user.matches("[0-9]+");
    }

    /**
     * The number of a PSTN user name with everything but digits dropped, as a user part without
     * domain, so UserUri.normalizeUri places it in the session's domain.
     */
    public static String getPstnAddress(final String userName) {
        if (userName == null) {
            return null;
        }
        return userName.replaceAll("[^0-9]", "");
    }
}
