/*
 * Requests the user's purchased packages, sending the base params plus a SHA-1 hex of the stored
 * password. It saves the whole successful response as a JSON string under USER_PURCHASE_PACKAGES
 * in start preferences; failures are only logged.
 */
package com.talsatix.comm.subscription;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.comm.crypto.ClientSecurity;
import com.talsatix.config.ConfigKeys;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetPurchasedPackagesParams extends BillingServiceRequest {
	@Override
	public final void onResponseSucceeded(@NonNull JSONObject jsonObject) {
		String packages = jsonObject.toString();
		SharedPreferences.Editor preferences = KandyApplication.getInstance().getStartPreferences().edit();
		preferences.putString("USER_PURCHASE_PACKAGES", packages);
		// commit is synchronous, so the saved string can be read as soon as this returns.
		preferences.commit();

		LogManager.logger.info("BillingServiceGetPurchasedPackagesParams:onResponseSucceeded: " + packages);
	}

	@Override
	public final void onResponseFailed(int code, String error) {
		LogManager.logger.info("BillingServiceGetPurchasedPackagesParams:onResponseFailed error=" + error);
	}

	@Override
	public final JSONObject getParams() {
		JSONObject json = super.getParams();
		try {
			// If the put fails, the error is logged and the body is returned without the password
			// hash.
			json.put(ConfigKeys.shaPasswordKey, ClientSecurity.sha1Hex(KandyApplication.getInstance().getPassword()));
		} catch (JSONException e) {
			LogManager.logger.error("BillingServiceGetPurchasedPackagesParams:toJSON " + e);
		}
		return json;
	}
}
