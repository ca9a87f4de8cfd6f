package com.ixroto.kandy.call.core.base;

import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.SpidrConfigurationData;

/**
 * PSTN addresses: an outside line is a "tel:" address, or a phone number ("+4930123", "4930123")
 * at the phone-network gateway's domain. App users whose ids are numbers in the session's domain
 * are not outside lines.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * True for a "tel:" uri, or when the user part (after an optional "sip:" scheme, before the at
     * sign) is an optional plus followed by digits only and the domain is the host of the
     * gateway's PSTN configuration.
     */
    public static boolean isPstnUri(final String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.startsWith("tel:")) {
            return true;
        }
        String user = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = user.indexOf('@');
        if (at < 0) {
            return false;
        }
        String domain = user.substring(at + 1);
        user = user.substring(0, at);
        if (user.startsWith("+")) {
            user = user.substring(1);
        }
        SpidrConfigurationData pstn = KandyCore.getInstance().getComponents().getSettings().getAccessSettings().getBackupConfig();
        return pstn != null && domain.equalsIgnoreCase(pstn.getRestServerAddress()) && user.matches("[0-9]+");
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
