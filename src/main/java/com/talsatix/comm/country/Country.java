package com.talsatix.comm.country;

import android.support.annotation.NonNull;

/**
 * Country object (Data holder)
 *
 */

public final class Country {

    private String shortName;
    private String longName;
    private String code;

    /**
     * Constructor
     *
     * @param shortName
     * @param longName
     */
    public Country(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
        code = null;
    }

    /**
     * Returning country shortName (country code)
     *
     * @return string
     */
    public final String getShortName() {
        return shortName;
    }

    /**
     * Returning country longName
     *
     * @return string
     */
    public final String getLongName() {
        return longName;
    }

    /**
     * Return description of Country object
     */
    @NonNull
    @Override
    public final String toString() {
        return "Country [mShortName=" + shortName
                + ", mLongName=" + longName
                + ", mCode=" + code + "]";
    }


}
