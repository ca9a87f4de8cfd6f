/*
 * Holds call-provisioning flags and identity values that are read from and written to JSON under a
 * fixed set of keys. fromJson reads each key in its own try block, so a missing or wrongly typed
 * key leaves only that field unchanged while the rest still load. On a fresh instance the booleans
 * are false and the other fields are null until fromJson sets them. toJson writes the fields back
 * under the same keys, and toString returns that JSON text.
 */
package com.ixroto.kandy.provisioning.params;

import com.ixroto.kandy.api.call.CallInfo;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.events.model.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds info about Header Enhancement provisioning, read from and
 * written to JSON.
 */
public final class HeaderEnhancementProvisionInfo implements CallInfo, JsonSerializable {

	// Provisioning constants
	private static final String TAG_CLASS_NAME = "KandyHeaderEnhancementProvisionInfo";
	/**
	 * Keys shared by fromJson and toJson, so a value that is written is read back under the same
	 * name.
	 */
	private static final String JSON_OTP_REQ_KEY = "otp_req";
	private static final String JSON_IP2PSTN_KEY = "ip2pstn";
	private static final String JSON_IP2IP_KEY = "ip2ip";
	private static final String JSON_OPERATOR_KEY = "operator";
	private static final String JSON_USER_ACCESS_TOKEN = "user_access_token";
	private static final String JSON_FULL_USER_ID = "full_user_id";
	private static final String JSON_NEW_MSISDN = "new_msisdn";

	// Internally managed fields
	private boolean otpRequired, ip2pstn, ip2ip;
	private String userAccessToken;
	private UserUri fullUserId;
	private String operator;
	private String newMsisdn;

	@Override
	public final void fromJson(final JSONObject j) {
		// only the keys are logged, the json holds the user access token
		KandyLog.logDebug(TAG_CLASS_NAME, "initFromJson: json keys: " + (j != null ? j.names() : null));
		// Null input is ignored, leaving every field as it was.
		if (j == null)
			return;
		try {
			// getBoolean throws when the key is absent or is not a boolean value; the field then
			// keeps its previous value.
			otpRequired = j.getBoolean(JSON_OTP_REQ_KEY);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "initFromJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			ip2pstn = j.getBoolean(JSON_IP2PSTN_KEY);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "initFromJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			ip2ip = j.getBoolean(JSON_IP2IP_KEY);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "initFromJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			// A missing key throws here, and operator keeps its previous value.
			operator = j.getString(JSON_OPERATOR_KEY);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_OPERATOR_KEY + " found");
		}
		
		try {
			userAccessToken = j.getString(JSON_USER_ACCESS_TOKEN);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_USER_ACCESS_TOKEN + " found");
		}
		
		try {
			// The UserUri constructor can throw KandyGeneralException. It is caught together with
			// the JSON error, so an id that cannot be parsed leaves fullUserId unchanged instead
			// of stopping the load.
			fullUserId = new UserUri(j.getString(JSON_FULL_USER_ID));
		} catch (JSONException | KandyGeneralException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "initFromJson:  no " + JSON_FULL_USER_ID + " found");
		}
		
		try {
			newMsisdn = j.getString(JSON_NEW_MSISDN);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_NEW_MSISDN + " found");
		}
	}

	/**
	 * Whether OTP is required, as read from the provisioning JSON.
	 * <p>
	 * 
	 * @return true = OTP enabled
	 */
	@Override
	public final boolean getOtpRequired() {
		return this.otpRequired;
	}

	/**
	 * Whether IP to PSTN outcalls are allowed, as read from the provisioning
	 * JSON.
	 * <p>
	 * 
	 * @return true = enabled
	 */
	@Override
	public final boolean getIp2pstn() {
		return this.ip2pstn;
	}

	/**
	 * The user access token, as read from the provisioning JSON.
	 * <p>
	 * 
	 * @return the user access token
	 */
	@Override
	public final String getUserAccessToken() {
		return this.userAccessToken;
	}

	/**
	 * Each put has its own try block. A null field is removed by put rather than written as JSON
	 * null, so if operator is null the output has no operator key, and reading that output with
	 * fromJson leaves operator untouched.
	 */
	@Override
	public final JSONObject toJson() {
		final JSONObject j = new JSONObject();
		try {
			j.put(JSON_OTP_REQ_KEY, otpRequired);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "toJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			j.put(JSON_IP2PSTN_KEY, ip2pstn);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "toJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			j.put(JSON_IP2IP_KEY, ip2ip);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "toJson:  " + ex.getLocalizedMessage(), ex);
		}
		try {
			j.put(JSON_OPERATOR_KEY, operator);
		} catch (JSONException ex) {
			KandyLog.logWarn(TAG_CLASS_NAME, "toJson:  " + ex.getLocalizedMessage(), ex);
		}
		
		try {
			j.put(JSON_USER_ACCESS_TOKEN, this.userAccessToken);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_USER_ACCESS_TOKEN + " found");
		}
		
		try {
			// Stored as the UserUri object itself; its text in the serialised output comes from
			// UserUri.toString.
			j.put(JSON_FULL_USER_ID, this.fullUserId);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_FULL_USER_ID + " found");
		}
		
		try {
			j.put(JSON_NEW_MSISDN, this.newMsisdn);
		} catch (JSONException ex) {
			KandyLog.logInfo(TAG_CLASS_NAME, "toJson:  no " + JSON_NEW_MSISDN + " found");
		}
		
		return j;
	}

	@Override
	public final UserUri getFullUserId() {
		return this.fullUserId;
	}

	@Override
	public final String getOperator() {
		return this.operator;
	}

	@Override
	public final String getNewMsisdn() {
		return this.newMsisdn;
	}
	
	@Override
	public final String toString() {
		// Built from toJson, so the text includes the user access token and the new MSISDN when
		// they are set.
		return toJson().toString();
	}
}
