/*
 * Reads a DID and its purpose from a small JSON object, such as the one MissedCall cuts out of a
 * conversation string.
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description of DID info 
 */
	public final class DidInfo implements JsonSerializable {

		private String did;
		private String purpose;

		/**
		 * Constructs without initializing any fields.
		 */
		public DidInfo() {
			// Do nothing.
		}

		@Override
		public void fromJson(final JSONObject jsonObject) {
			// A null object is logged and leaves both fields unchanged.
			if (jsonObject == null) {
				KandyLog.logError("KandyDidInInfo", "initFromJson: jsonObject: " + jsonObject);
				return;
			}

			try {
				// A missing "did" is logged only at debug level and leaves did null; the purpose
				// is still read.
				this.did = jsonObject.getString("did");
			} catch (JSONException e) {
				KandyLog.logDebug("KandyDidInInfo", "initFromJson: " + e.getLocalizedMessage());
			}

			try {
				this.purpose = jsonObject.getString("purpose");
			} catch (JSONException e) {
				KandyLog.logWarn("KandyDidInInfo", "initFromJson: " + e.getLocalizedMessage());
			}
		}

		public String getDid() {
			return did;
		}

		// Serialization is not supported.
		@Override
		public JSONObject toJson() {
			return null;
		}

	}
