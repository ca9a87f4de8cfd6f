package com.talsatix.ui.topbar;

import android.support.annotation.NonNull;

/**
 * Hears the external facade's login: handed to its token receiver, it reports when the
 * authentication starts, the token it yields, or its failure.
 */
public interface MenuActionListener
{
    void onAuthenticationTokenReceived(@NonNull String token);

    void onAuthenticationStarted();

    void onAuthenticationFailed();
}
