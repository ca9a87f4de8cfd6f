/*
 * Request parameters holding one validation code, serialised by toJson under the key
 * validation_code; subclasses add their own keys to the object this method returns.
 */
package com.ixroto.kandy.provisioning.params;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationCodeParams extends RequestParams {

	private static final String TAG_CLASS_NAME = "KandyValidationCodeParams";
	private static final String JSON_VALIDATION_CODE_KEY = "validation_code";

	private String validationCode;

	public ValidationCodeParams(String code) {
		super();
		this.validationCode = code;
	}

	/**
	 * Returns null rather than a partial object if put throws; a null code is dropped by put,
	 * which leaves an empty object.
	 */
	public JSONObject toJson() {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(JSON_VALIDATION_CODE_KEY, this.validationCode);
		} catch (JSONException ex) {
			KandyLog.logError(TAG_CLASS_NAME, "toJSON:  " + ex.getLocalizedMessage(), ex);
			return null;
		}
		return parameters;
	}
}
