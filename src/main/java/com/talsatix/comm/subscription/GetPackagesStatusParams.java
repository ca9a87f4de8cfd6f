/*
 * Requests the user's package status. The body adds an empty packages version and a SHA-1 hex of
 * the stored password to the base params. A successful reply's PackagesStatus array is saved as a
 * string under USER_PACKAGES in start preferences.
 */
package com.talsatix.comm.subscription;

import android.content.SharedPreferences;

import com.talsatix.KandyApplication;
import com.talsatix.comm.crypto.ClientSecurity;
import com.talsatix.config.ConfigKeys;
import com.talsatix.log.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetPackagesStatusParams extends BillingServiceRequest {
	@Override
	public final void onResponseSucceeded(JSONObject jsonObject) {
		SharedPreferences.Editor preferences = KandyApplication.getInstance().getStartPreferences().edit();
		try {
			// getJSONArray throws when the key is missing or not an array; then nothing is written
			// and any earlier saved value stays.
			JSONArray packages = jsonObject.getJSONArray("PackagesStatus");
			String packagesStr = packages.toString();
			preferences.putString("USER_PACKAGES", packagesStr);
			preferences.commit();
			LogManager.logger.info("BillingServiceGetPackagesStatusParams:onResponseSucceeded packagesStr=" + packagesStr);
		} catch (JSONException e) {
			LogManager.logger.error("BillingServiceGetPackagesStatusParams:onResponseSucceeded failed to get PackagesStatus");
		}
	}

	@Override
	public final void onResponseFailed(int code, String error) {
		// Failures are only logged, so the previously stored packages remain in place.
		LogManager.logger.info("BillingServiceGetPackagesStatusParams:onResponseFailed error=" + error);
	}

	@Override
	public final JSONObject getParams() {
		JSONObject json = super.getParams();
		try {
			json.put("packagesVersion", "");
			json.put(ConfigKeys.shaPasswordKey, ClientSecurity.sha1Hex(KandyApplication.getInstance().getPassword()));
		} catch (JSONException e) {
			LogManager.logger.error("BillingServiceGetPackagesStatusParams:toJSON " + e);
		}
		return json;
	}
}
