/*
 * Callback that receives a JSON response, with or without a key.
 */
package com.talsatix.comm;

import org.json.JSONObject;

public interface JsonResponseListener {
    public void onResult(JSONObject jsonResponse);

    public void onResultWithKey(JSONObject jsonResponse, String key);
}
