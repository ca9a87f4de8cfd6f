package com.talsatix.contacts.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.tortanor.ui.contacts.authenticator.AuthenticatorActivity;

/**
 * This is our AccountAuthenticator implementation.
 */
public final class AccountAuthenticator extends AbstractAccountAuthenticator {
	
	/**
	 * Simple constructor.
	 * 
	 * @param context the context.
	 */
	public AccountAuthenticator(final Context context) {
		super(context);
		// The context is kept because later calls need it, both for AccountManager.get and as the
		// source of each Intent to AuthenticatorActivity.
		this.context = context;
	}

	@NonNull
	@Override
	public Bundle addAccount(
			final AccountAuthenticatorResponse response,
			final String accountType,
			final String authTokenType,
			final String[] requiredFeatures,
			final Bundle options) {
		Log.v(TAG, "addAccount()");
		
		// Return a Bundle with the Intent that holds the AccountAuthenticatorResponse.
		final Intent intent = new Intent(context, AuthenticatorActivity.class); // Create the Intent to AuthenticatorActivity.
		// addAccount and getAuthToken both put the response under
		// ACCOUNT_AUTHENTICATOR_RESPONSE_KEY, so whatever reads the Intent finds it under one key
		// in either flow.
		intent.putExtra(ACCOUNT_AUTHENTICATOR_RESPONSE_KEY, response);
		final Bundle bundle = new Bundle(); // Then - create the Bundle and return it.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent); // Send the Intent bundled with the AccountAuthenticatorResponse back to the caller.
		
		return bundle;
	}
	
	@Nullable
	@Override
	public Bundle confirmCredentials(
			final AccountAuthenticatorResponse response,
			final Account account,
			final Bundle loginOptions) {
		Log.v(TAG, "confirmCredentials()");
		return null;
	}
	
	@Nullable
	@Override
	public String getAuthTokenLabel(final String authTokenType) {
		Log.v(TAG, "getAuthTokenLabel()");
		return null;
	}

	@Nullable
	@Override
	public Bundle updateCredentials(
			final AccountAuthenticatorResponse response,
			final Account account,
			final String authTokenType,
			final Bundle loginOptions) {
		Log.v(TAG, "updateCredentials()");
		return null;
	}
	
	@NonNull
	@Override
	public Bundle hasFeatures(
			final AccountAuthenticatorResponse response,
			final Account account,
			final String[] features) {
		Log.v(TAG, "hasFeatures()");
		
		// No features are supported, so always return false for any queries.
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
	
	@NonNull
	@Override
	public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountTypeIdentifier) {
		Log.v(TAG, "editProperties()");
		// Although declared @NonNull, this never returns a bundle: every call ends in
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	@NonNull
	@Override
	public Bundle getAuthToken(
			final AccountAuthenticatorResponse response,
			@NonNull final Account account,
			@NonNull final String authTokenType,
			final Bundle loginOptions) throws NetworkErrorException {
		Log.v(TAG, "getAuthToken()");
		
		// First check their authTokenType to make sure it's an authTokenType we support.
		if (!authTokenType.equals(AUTH_TOKEN_TYPE_SMB_SYNC)) {
			// authTokenType is @NonNull; a null would throw NullPointerException at equals above
			// rather than reach this bundle. Any other type gets KEY_ERROR_MESSAGE and no token.
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		
		// Then - if the account has a stored password, return the fixed AuthToken.
		final AccountManager accountManager = AccountManager.get(context);
		// Only the presence of a stored password is tested, never its value, and every account
		// receives the same AUTH_TOKEN. That constant is not empty, so the second clause is always
		// true as written.
		final boolean hasToken = (accountManager.getPassword(account) != null) && !TextUtils.isEmpty(AUTH_TOKEN);
		if (hasToken) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			// ACCOUNT_TYPE is reported rather than account.type, so the result names this type
			// whatever type the passed account has.
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
			result.putString(AccountManager.KEY_AUTHTOKEN, AUTH_TOKEN);
			return result;
		}
		
		// If we get to this point, there is no stored password - launch the Intent for the AuthenticatorActivity.
		final Intent newIntent = new Intent(context, AuthenticatorActivity.class);
		newIntent.putExtra(USERNAME_KEY, account.name);  // Pass through the account so our AuthenticatorActivity will know which account we are interested in.
		newIntent.putExtra(AUTH_TOKEN_TYPE_KEY, authTokenType); // Pass through the authtokenType as well, since that was included in the request.
		newIntent.putExtra(ACCOUNT_AUTHENTICATOR_RESPONSE_KEY, response); // Pass through the AccountAuthenticatorResponse to the AuthenticatorActivity.
		final Bundle result = new Bundle(); // Create the Bundle as before, then return it immediately to the caller.
		result.putParcelable(AccountManager.KEY_INTENT, newIntent); // Send the Intent bundled with the AccountAuthenticatorResponse back to the caller.
		return result;
	}
	
	private final Context context;
	
	private static final String TAG = "Authenticator";
	
	private static final String ACCOUNT_AUTHENTICATOR_RESPONSE_KEY = "accountAuthenticatorResponse";
	
	private static final String USERNAME_KEY = "username";
	private static final String AUTH_TOKEN_TYPE_KEY = "authTokenType";
	
	/**
	 * Holds the same value as ACCOUNT_TYPE, but the two are read separately: changing one does not
	 * change the other.
	 */
	private static final String AUTH_TOKEN_TYPE_SMB_SYNC = "com.rbbn.optus.smb.sync";
	
	private static final String ACCOUNT_TYPE = "com.rbbn.optus.smb.sync";
	
	private static final String AUTH_TOKEN = "$$$Zelvo";
}
