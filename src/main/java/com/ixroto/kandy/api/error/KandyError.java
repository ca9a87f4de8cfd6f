/*
 * Error record of a reason text and a numeric code, filled from a JSON object that carries the
 * code under status_code.
 */
package com.ixroto.kandy.api.error;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.events.model.JsonSerializable;

public class KandyError implements JsonSerializable {
        private int errorCode;
        private String reason;

    public KandyError(){
    }

    public KandyError(String reason,int errorCode){
        this.reason = reason;
        this.errorCode = errorCode;
    }

        @Override
    public void fromJson(JSONObject object) {
            try {
                // Fields are set one by one, so input with a reason but no status_code keeps the
                // new reason and the previous code, 0 for a KandyError made with the no-arg
                // constructor.
                reason = object.getString("reason");
                errorCode = object.getInt("status_code");
            } catch (JSONException e) {
                KandyLog.logError("KandyError", "initFromJson:  " + e.getLocalizedMessage(), e);
            }
        }

        @Override
        public final JSONObject toJson() {
            return null;
        }

        @Override
        public String toString() {
            return "KandyError [" + "mReason=" + reason + ", mErrorCode=" + errorCode + "]";
        }

}
