/*
 * Sends sticker requests to the services backend. getUserStickers fetches the user's collections
 * and reports the parsed result or an error through the params' callback. The two static helpers
 * build download URLs for a content file and for a collection from the shared sticker parameters.
 */
package com.talsatix.sticker;

import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.comm.BaseWebServiceProvider;
import com.talsatix.comm.JsonResponseListener;
import com.talsatix.log.LogManager;

import org.json.JSONObject;

public class StickerWebServiceProvider extends BaseWebServiceProvider {

    public StickerWebServiceProvider() {
        super(StickerWebServiceProvider.class.getSimpleName());
    }

    public final void getUserStickers(final StickerServiceParams _params) {
        KandyApplication instance = KandyApplication.getInstance();
        // The facade username goes both into the key query parameter and into the body parameters
        // built by BaseStickerParams.
        String url = "v1.3/users/contents/collections?key=" + instance.getFacadeUsername();
        get(url, _params.getParams(), new JsonResponseListener() {

            @Override
            public void onResult(JSONObject jsonObject) {
                LogManager.logger.debug("StickerWebServiceProvider:getUserStickers:get:onResponseSucceeded: jsonObject: is " + jsonObject.toString());
                String error = null;
                PackageListResponse details = null;
                // Any exception while parsing or logging is caught and its message kept; whenever
                // details stays null, onError is called, possibly with a null message.
                try {
                    details = _params.parseDetails(jsonObject);
                    LogManager.logger.debug("StickerWebServiceProvider:getUserStickers:get:onResponseSucceeded: stickerDetails.packages() is " + (details.getPackages() == null ? "NULL" : details.getPackages().length));
                }  catch (Exception e) {
                    error = e.getLocalizedMessage();
                    LogManager.logger.debug("StickerWebServiceProvider:getUserStickers:get:onResponseSucceeded:Exception: " + e.getMessage());
                }
                if (details != null) {
                    _params.getCallback().onSuccess(details);
                } else {
                    LogManager.logger.debug("StickerWebServiceProvider:getUserStickers:get:onResponseSucceeded:stickerDetails == NULL");
                    _params.getCallback().onError(error);
                }

            }

            @Override
            public void onResultWithKey(JSONObject jsonObject, String key) {
                // Prefers the server's error message and falls back to the key when none can be
                // read.
                String error = StickerServiceParams.getError(jsonObject);
                _params.getCallback().onError(error == null? key: error);
            }
        });


    }

    @NonNull
    public static String getContentUrl(String value) {
        ContentFileParams params = new ContentFileParams(value);
        // The query carries the base parameters plus content_uuid; e.g. for value "x" it holds the
        // username, clientVersion 1 and content_uuid x.
        return getServicesUrl() + "/v1.3/users/contents/content/file?" + ContentFileParams.toQueryString(params.getParams());
    }

    @NonNull
    public static String getCollectionUrl(String value) {
        CollectionParams params = new CollectionParams(value);
        // Built like getContentUrl, but with collection_id on the collection file path.
        return getServicesUrl() + "/v1.3/users/contents/collections/collection/file?" +  CollectionParams.toQueryString(params.getParams());
    }

}
