/*
 * A registry key for a service id, where two keys are equal exactly when their service ids are the
 * same.
 */
package com.talsatix;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Encapsulates a service id
 */

public final class ServiceIdKey extends KeyedRegistry<Object> {
    /**
     * Password-hint string resources indexed by position, with 0 marking an index that has no
     * hint.
     */
    @NonNull
    private static int[] passwordHintIds = {0, 0, R.string.retrieve_password_skype, 0, 0, R.string.retrieve_password_google, R.string.retrieve_password_msn, 0, R.string.retrieve_password_icq, 0, R.string.retrieve_password_twitter, 0, R.string.retrieve_password_yahoo, R.string.retrieve_password_aim, 0, 0, R.string.retrieve_password_facebook};
    private TServiceId serviceId;

    @Override
    public final boolean equals(@Nullable Object o) {
        if (o == null || !(o instanceof ServiceIdKey)) {
            return false;
        }
        return serviceId == ((ServiceIdKey) o).serviceId;
    }
}
