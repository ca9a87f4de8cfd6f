/*
 * Base request parameters for the sticker web calls. Each subclass's getParams starts from this
 * object, which adds the facade username under the generic key and a client version of 1.
 */
package com.talsatix.sticker;

import com.talsatix.KandyApplication;
import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.config.ConfigKeys;

import org.json.JSONObject;

public class BaseStickerParams extends JsonWebServiceBaseParams {

    /**
     * Constructor
     */
    public BaseStickerParams() {
        super(1);
    }

    /**
     * Build JSONObject with parameters for request
     *
     * @return JSONObject
     */
    @Override
    public JSONObject getParams() {
        // Subclasses call this first and then add their own fields to the returned object.
        JSONObject params = super.getParams();

        // Add default parameters
        putString(params, ConfigKeys.genericKey, KandyApplication.getInstance().getFacadeUsername());
        putInt(params, "clientVersion", 1);

        return params;
    }

}
