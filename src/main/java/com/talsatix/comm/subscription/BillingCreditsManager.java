/*
 * Fetches the user's credit records from the Kandy SDK and caches what they yield. The summed
 * balance, the latest expiry time and the reported credit balance go into start preferences. The
 * DIDs delivered with the response are filtered, keyed by normalized number and synced to the DID
 * table. On failure it notifies CommLookup and passes the response code to the optional callback.
 * On success it also starts a profile-image fetch before calling onCreditsLoaded.
 */
package com.talsatix.comm.subscription;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.KandySdk;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.DidTable;
import com.talsatix.dto.DidDTO;
import com.talsatix.log.LogManager;
import com.talsatix.GsmContact;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public final class BillingCreditsManager {
	private ArrayList<com.ixroto.kandy.api.services.b.a_2> credits;

	public final void fetchCredits(@Nullable final CreditCallback callback) {
		KandySdk.getServices().i().a(new com.ixroto.kandy.api.services.b.e() {
			@Override
			public final void a(int responseCode, String err) {
				LogManager.logger.error("BillingKandyManager onRequestFailed getUserCredit: responseCode: "
					+ responseCode + " err: " + err);
				CommLookup.getInstance().onCreditRequestFailed();

				if (callback != null) {
					callback.onCreditsFailed(responseCode);
				}
			}

			@Override
			public final void a(@NonNull com.ixroto.kandy.api.services.b.c strings) {
				LogManager.logger.info("BillingKandyManager onRequestSuccess getUserCredit: ");

				// Replaced on every successful response, so it always holds the latest record
				// list.
				credits = strings.b();

				// Total balance of all credit entries
				double total = 0.0;
				for (com.ixroto.kandy.api.services.b.a_2 record : strings.b()) {
					total += record.b();
				}
				// Narrowed to float because that is what the preference stores; entries of 2.5 and
				// 1.25 give 3.75.
				float balance = (float) total;

				// Latest date of all credit entries
				long expiry = 0;
				for (com.ixroto.kandy.api.services.b.a_2 record : strings.b()) {
					Date temp = record.a();
					if (temp != null) {
						expiry = Math.max(expiry, temp.getTime());
					}
				}

				SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
				editor.putFloat("billing_current_balance", balance);
				editor.putLong("billing_next_expire_date", expiry);
				editor.putFloat("billing_current_credit_balance", (float) strings.a());
				// commit writes synchronously, so the balances are persisted before DIDs are
				// processed and the callback runs.
				editor.commit();

				// Store the DIDs delivered with the credits
				CommLookup didManager = CommLookup.getInstance();
				// Without a username the DID map and table are left as they were; only a warning
				// is logged.
				if (KandyApplication.getInstance().getUsername() != null) {
					UserId id = new UserId(KandyApplication.getInstance().getUsername(), TServiceId.EOFServiceId);
					ArrayList<DidDTO> didList = new ArrayList<>();
					ArrayList<String> numbers = strings.c();
					JSONObject didsJson = strings.d();
					HashMap<String, DidDTO> didMap = new HashMap<>();
					if (numbers != null) {
						for (String number : numbers) {
							// Numbers listed without a matching entry in the DID JSON are dropped.
							if (didsJson != null && didsJson.has(number)) {
								JSONObject didJson = didsJson.optJSONObject(number);
								// Skip DIDs without metadata unless the feature allows them
								if (!FeatureConfig.getBoolean2("feature_show_did_with_no_meta_data")) {
									JSONObject metadata = didJson.optJSONObject("metadata");
									if (metadata == null || metadata.length() <= 0) {
										continue;
									}
								}
								DidDTO did = new DidDTO(id, number, didJson);
								// The map is keyed by the normalized number while the DTO keeps
								// the raw one; two numbers that normalize alike leave one map
								// entry but two list entries.
								didMap.put(GsmContact.normalizePhoneNumber(number), did);
								didList.add(did);
							}
						}
					}
					// The whole map is replaced, so an empty or null number list clears it.
					didManager.dids = didMap;
					((DidTable) KandyApplication.getInstance().getDbManager().getTable("Did_Table")).syncDids(didList);
				} else {
					LogManager.logger.warn("DIDManager:parseFromKandyCredits() cannot obtain userId");
				}

				// Refresh the user profile
				ProfileManager pm = ProfileManager.getInstance();
				android.net.Uri profileUrl = ProfileManager.getProfilePhotoUri((String) null);
				pm.fetchProfileImage(profileUrl, new ProfileManager.ProfileCallback() {
					@Override
					public final void onFailure(int responseCode, String returnMessage) {
						LogManager.logger.error("BillingKandyManager getUserProfile request failed!");
					}
				});

				if (callback != null) {
					callback.onCreditsLoaded();
				}
			}
		});
	}

	/** The package the current call is charged to; null when no call runs. */
	@Nullable
	private PurchasedPackage activePackage;

	public final void setActivePackage(@Nullable PurchasedPackage activePackage) {
		this.activePackage = activePackage;
	}

	public interface CreditCallback {
		void onCreditsLoaded();

		void onCreditsFailed(int errorCode);
	}
}
