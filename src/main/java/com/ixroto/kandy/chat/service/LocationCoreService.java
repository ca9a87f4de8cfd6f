/*
 * Singleton service for two location requests: fetching country codes and reporting the device
 * location. getCountryCode sends a GET to the country-codes endpoint, adding the mobile country
 * code from TelephonyInfo when one is available. It relays the parsed result or the failure to the
 * caller through a wrapping LocationResult. getCountryCodeByRequest validates the location
 * parameters, the user token and the device ID, then POSTs the parameters' JSON to the
 * device-location endpoint with a DefaultResponseHandler.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.location.CountryCodes;
import com.ixroto.kandy.api.services.location.LocationParams;
import com.ixroto.kandy.api.services.location.LocationResult;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.countrycode.BaseCountryCodeService;
import com.ixroto.kandy.countrycode.handler.CountryCodeResponseHandler;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.telephony.TelephonyInfo;

import org.json.JSONObject;

public final class LocationCoreService extends BaseCountryCodeService {

	@Override
	public void getCountryCode(final LocationResult listener) {

		KandyLog.logDebug("KandyLocationCoreService", "getCountryCode: listener: " + listener);

		// No user access token is read here, so this call skips the token check that the other
		// requests perform.
		final QueryParams queryParams = HttpQueryBuilder.withKey("YOUR_KANDY_API_KEY");
		String mcc = TelephonyInfo.getInstance().getMcc();
		// MCC is optional; without it the request carries only the key.
		if (mcc != null) {
			queryParams.put("MCC", mcc);
		}

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                SdkConfig.sdkVersion + "/domains/countrycodes",
                queryParams,
                new CountryCodeResponseHandler(new LocationResult() {
            @Override
            public void handleEvent(int responseCode, String err) {
                KandyLog.logError("KandyLocationCoreService", "onRequestFailed: responseCode: " + responseCode + " err: " + err);
                if (listener != null) {
                    listener.handleEvent(responseCode, err);
                }
            }

            @Override
            public void handleCountry(CountryCodes countryCodes) {
                KandyLog.logDebug("KandyLocationCoreService", "onRequestSuccess: response: " + countryCodes);
                if (listener != null) {
                    listener.handleCountry(countryCodes);
                }
            }
        }));
	}

    @Override
    public void getCountryCodeByRequest(LocationParams locationParams, VoidCallback voidCallback) {
        // The checks run in a fixed order: the params object, location, status, short country
        // name, then long country name. Only the first failure is reported, always with 2002.
        if (locationParams == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid location parmas");
            if (voidCallback != null) {
                voidCallback.handleEvent(2002, " invalid location parmas");
            }
            return;
        } else if (locationParams.getLocation() == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid location");
            if (voidCallback != null) {
                voidCallback.handleEvent(2002, "invalid location");
            }
            return;
        } else if (locationParams.getStatus() == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid location status");
            if (voidCallback != null) {
                voidCallback.handleEvent(2002, "invalid location status");
            }
            return;
        } else if (locationParams.getCountryShortCode() == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid country name short");
            if (voidCallback != null) {
                voidCallback.handleEvent(2002, "invalid country name short");
            }
            return;
        } else if (locationParams.getCountryLongCode() == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid country name long");
            if (voidCallback != null) {
                voidCallback.handleEvent(2002, "invalid country name long");
            }
            return;
        }

        // Argument checks come before the token check, so bad parameters are reported as 2002 even
        // when there is no access token.
        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid accessToken");
            if (voidCallback != null) {
                voidCallback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // A missing device ID is reported with 10501 and stops the request. This method does not
        // add the ID to the query or body itself.
        if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
            KandyLog.logError("KandyLocationCoreService", "reportLocation:  invalid device ID");
            if (voidCallback != null) {
                voidCallback.handleEvent(10501, "invalid device ID");
            }
            return;
        }

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);
        // The body is whatever LocationParams.toJson() builds; this method assembles no JSON of
        // its own.
        JSONObject jsonRequest = locationParams.toJson();

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                SdkConfig.sdkVersion + "/devices/location",
                query, jsonRequest,
                new DefaultResponseHandler(voidCallback));
    }

    // ---------------- implementation for singleton

	private static LocationCoreService instance;

	private LocationCoreService() {
        KandyLog.logDebug("KandyLocationCoreService", "initialize KandyLocationCoreService");
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls share one
	 * service.
	 */
	public synchronized static LocationCoreService getInstance() {
		if (instance == null) {
			instance = new LocationCoreService();
		}
		return instance;
	}

}
