package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads (serves nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
