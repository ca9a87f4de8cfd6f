/*
 * Keeps an in-memory copy of the user's billing state by listening for SharedPreferences changes.
 * Each recognised key refreshes one field from the stored value, and balance and currency changes
 * then call notifyObservers.
 */
package com.talsatix.billing;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public final class UserInfo implements SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean			        hasMonthlySubscription;
	private float			        balance;
	private Character               currencySymbol;
    private UserStatus              status;
    private long                    subscriptionExpireDate;
    private ArrayList<Object> observers = new ArrayList<>();


    @Override
	@NonNull
	public final String toString() {
		return " FringOutUserInfo [mStatus=" + status + ", mCurrencySymbol=" + currencySymbol + ", mBalance=" + balance + ", mHasMonthlySubscription=" + hasMonthlySubscription
				+ "]";
	}

    @Override
    public final void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        if ("BILLING__USER_BALANCE".equals(key)) {
            balance = sharedPreferences.getFloat(key, 0);
            notifyObservers();
        }
        else if (key.equals("BILLING__USER_BALANCE_CURRENCY")) {
            // A missing key falls back to "$", and only the first character of the stored string
            // is kept.
            currencySymbol = sharedPreferences.getString(key, new String("$")).charAt(0);
            notifyObservers();
        }
        else if (key.equals("BILLING_HAS_MONTHLY_SUBSCRIPTION")) {
            hasMonthlySubscription = sharedPreferences.getBoolean(key, false);
        }
        else if (key.equals("BILLING__SUBSCRIPTION_EXPIRE_DATE")) {
            subscriptionExpireDate = sharedPreferences.getLong(key, 0L);
        }
        else if (key.equals("BILLING__USER_STATUES")) {
            // The stored int is narrowed to a byte before lookup, so 255 becomes -1, which matches
            // no code and yields EStatusUnkown. A missing key yields EStatusSuccess.
            status = UserStatus.fromByte((byte) sharedPreferences.getInt(key, UserStatus.EStatusSuccess.toByte()));
        }
    }


    private void notifyObservers() {
        for (Object observer : observers) {
        }
    }
}
