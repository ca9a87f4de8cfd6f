/*
 * Resolves the current user id from the application's session self record. Without a session it
 * falls back to the stored username with EOFServiceId, and returns null when neither exists.
 */
package com.talsatix.session2;

import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;

/**
 * Simple class for managing current userId dynamically
 */
public final class CurrentUserId {

    public static UserId getCurrentUserId() {
        if (KandyApplication.getInstance().getUserSession() != null)
            return KandyApplication.getInstance().getUserSession().getSelfRecord().getUserId();

        String username = KandyApplication.getInstance().getUsername();
        if (username != null)
            return new UserId(username, TServiceId.EOFServiceId);

        return null;
    }

}
