/*
 * Adapts an inherited short-named Presence entry point to a call-list callback: the given
 * addresses are converted to a new ArrayList of UserUri and passed, with the listener, to
 * onCallListChanged.
 */
package com.ixroto.kandy.api.services.dates;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.ArrayList;

public interface CallListListener extends com.ixroto.kandy.api.KandySdk.Presence {
    void onCallListChanged(ArrayList<UserUri> participants,
                           DateListCallback timeCallbackHandler);

    /** Asks for the users' last-seen dates. */
    @Override
    default void a(ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> records, com.ixroto.kandy.api.services.i.LastSeenCallback listener) {
        onCallListChanged(new ArrayList<UserUri>(com.ixroto.kandy.api.ApiAdapters.uris(records)), listener);
    }
}
