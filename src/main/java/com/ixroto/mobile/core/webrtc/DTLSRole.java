/*
 * Maps the four DTLS role names to enum constants, and toString gives back the lowercase name.
 */
package com.ixroto.mobile.core.webrtc;

public enum DTLSRole {

    ACTPASS("actpass"),
    ACTIVE("active"),
    PASSIVE("passive"),
    HOLDCONN("holdconn");

    private String role;

    DTLSRole(String role) {
        this.role = role;
    }

    /**
     * The match is exact and case-sensitive, so an unknown string or null returns null.
     */
    public static DTLSRole fromString(String role) {
        for (DTLSRole eachRole : DTLSRole.values()) {
            if (eachRole.toString().equals(role)) return eachRole;
        }
        return null;
    }

    @Override
    public final String toString() {
        return role;
    }
}
