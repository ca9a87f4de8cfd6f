/*
 * Holds request parameters for the user's sticker collections call. They carry the callback for
 * its result and parse the reply into a PackageListResponse kept in details. parseDetails runs
 * fromJson and returns whatever details then holds.
 */
package com.talsatix.sticker;

import android.support.annotation.Nullable;

import com.talsatix.config.ConfigKeys;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerServiceParams extends BaseStickerParams {

    /**
     * Replaced only on a successful parse; a null reply or a parse error leaves the earlier value,
     * which is null before the first success.
     */
    private PackageListResponse details;
    private static final String TAG = "c";

    public static abstract interface StickerServiceCallback {
        public abstract void onSuccess(PackageListResponse value);

        public abstract void onError(String error);
    }

    private final StickerServiceCallback params;

    public StickerServiceParams(final StickerServiceCallback params) {
        super();
        this.params = params;
    }

    public final StickerServiceCallback getCallback() {
        return params;
    }


    @Override
    public final void fromJson(@Nullable JSONObject jsonObject)  {
        if(jsonObject == null){
            LogManager.logger.error("StickerServiceParams:fromJSON: jsonObject: error " + jsonObject);
            return;
        }
        try {
            details = PackageListResponse.fromJson(jsonObject);
        } catch (JSONException e) {
            LogManager.logger.error(TAG + ":fromJson error : " + e.getLocalizedMessage());
        }
        LogManager.logger.debug(TAG + ":fromJSON: " + jsonObject.toString());
    }

    @Nullable
    public static String getError(@Nullable JSONObject jsonObject) {
        String error = null;
        // A message is returned only when the object has no "code" key but has the error key;
        // otherwise, or when the message cannot be read, the result is null.
        if (jsonObject != null && !jsonObject.has("code") && jsonObject.has(ConfigKeys.errorKey)) {
            try {
                JSONObject errorJSONObject = jsonObject.getJSONObject(ConfigKeys.errorKey);
                if(errorJSONObject != null) {
                    error = errorJSONObject.getString(ConfigKeys.messageKey);
                }
            } catch (JSONException e) {
                LogManager.logger.error("StickerServiceParams:getError, failed to parse json " + e.getLocalizedMessage());
            }
        }
        return error;
    }

    /**
     * fromJson does not throw, so this returns null when no reply has parsed yet.
     */
    public final PackageListResponse parseDetails(JSONObject jsonObject){
        fromJson(jsonObject);
        return details;
    }

}
