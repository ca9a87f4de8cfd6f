package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services common classes, which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 15;
}
