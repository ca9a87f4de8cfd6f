package com.google.android.gms.ads;

import android.content.Context;

/*
 * Stand-in for Google Mobile Ads (serves nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
