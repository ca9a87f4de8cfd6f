/*
 * Extends the validation-code request with device and user details. toJson builds on the parent's
 * JSON object, so the validation_code key and the device, client version and user keys all end up
 * in one object. All values are set once in the constructor. client_sw_version is not a
 * constructor parameter and is always 661.
 */
package com.ixroto.kandy.provisioning.params;

import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class DeviceValidationCodeParams extends ValidationCodeParams {

	private static final String TAG_CLASS_NAME = "KandyValidationCodeWrapperParams";

	private static final String JSON_DEVICE_NATIVE_ID_KEY = "device_native_id";
	private static final String JSON_DEVICE_FAMLILY_KEY = "device_family";
	private static final String JSON_DEVICE_NAME_KEY = "device_name";
	private static final String JSON_DEVICE_OS_VERSION_KEY = "device_os_version";
	private static final String JSON_CLIENT_SW_VERSION_KEY = "client_sw_version";
	private static final String JSON_USER_COUNTRY_CODE_KEY = "user_country_code";
	private static final String JSON_USER_PHONE_NUMBER_KEY = "user_phone_number";

	/**
	 * Stored as given; a null value is dropped from the toJson output, because put with a null
	 * value removes the key.
	 */
	private String deviceNativeId, deviceFamily, deviceName, deviceOsVersion;

	private int clientSwVersion;

	private String userCountryCode, userPhoneNumber;

	public DeviceValidationCodeParams(String code, String deviceNativeId, String deviceFamily, String deviceName,
			String deviceOsVersion, String userCountryCode, String userPhoneNumber) {
		super(code);
		this.deviceNativeId = deviceNativeId;
		this.deviceFamily = deviceFamily;
		this.deviceName = deviceName;
		this.deviceOsVersion = deviceOsVersion;
		// fixed client software version
		this.clientSwVersion = 661;
		this.userCountryCode = userCountryCode;
		this.userPhoneNumber = userPhoneNumber;
	}

	/**
	 * If any put fails, the whole result is null rather than a partial object, the same rule as
	 * the parent's toJson, so callers must handle a null return.
	 */
	@Override
	public final JSONObject toJson() {
		JSONObject parameters = super.toJson();
		try {
			parameters.put(JSON_DEVICE_NATIVE_ID_KEY, this.deviceNativeId);
			parameters.put(JSON_DEVICE_FAMLILY_KEY, this.deviceFamily);
			parameters.put(JSON_DEVICE_NAME_KEY, this.deviceName);
			parameters.put(JSON_DEVICE_OS_VERSION_KEY, this.deviceOsVersion);
			// Written as a JSON number, not as a string.
			parameters.put(JSON_CLIENT_SW_VERSION_KEY, this.clientSwVersion);
			parameters.put(JSON_USER_COUNTRY_CODE_KEY, this.userCountryCode);
			parameters.put(JSON_USER_PHONE_NUMBER_KEY, this.userPhoneNumber);
		} catch (JSONException ex) {
			KandyLog.logError(TAG_CLASS_NAME, "toJSON:  " + ex.getLocalizedMessage(), ex);
			return null;
		}
		return parameters;
	}
}
