package com.talsatix.helpers;

import android.os.AsyncTask;

import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;

/**
 * Checks a UserId against the native user table.
 */
public abstract class UserIdCheckTask
        extends AsyncTask<UserId, Void, Boolean>
{

    @Override
    protected Boolean doInBackground(UserId... value) {
        // Only the first argument is used, so execute needs at least one. Its name is kept, and
        // the service id is replaced with EOFServiceId.
        UserId userId = new UserId(value[0].getName(), TServiceId.EOFServiceId);
        String forKandySearch = userId.toString();
        boolean contains = GsmContact.isFringUserInNativeDb(forKandySearch);
        return contains;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, and is skipped if the task is cancelled.
        onResult(result);
    }

    /**
     * Result of the search in the native user table.
     *
     * @param isNativeUser - {@code true} if user exists in native table, {@code false} otherwise
     */
    protected abstract void onResult(boolean isNativeUser);

}
