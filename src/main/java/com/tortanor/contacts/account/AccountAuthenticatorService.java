package com.tortanor.contacts.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsatix.contacts.account.AccountAuthenticator;

/**
 * Hands the system the binder of the app's {@link AccountAuthenticator}, so the account the
 * contacts sync adapter writes under can be added and asked for tokens.
 */
public class AccountAuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
