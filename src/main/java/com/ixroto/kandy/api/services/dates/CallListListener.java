package com.ixroto.kandy.api.services.dates;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.ArrayList;

/**
 * Gets the changed participant list together with the DateListCallback tied to that change.
 */
public interface CallListListener {
    void onCallListChanged(ArrayList<UserUri> participants,
                           DateListCallback timeCallbackHandler);
}
