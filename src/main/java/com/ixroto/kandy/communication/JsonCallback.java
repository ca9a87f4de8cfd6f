package com.ixroto.kandy.communication;

import java.io.IOException;

import org.json.JSONObject;

/**
 * onResponse may throw IOException to report a failure while handling the content.
 */
public interface JsonCallback {

    /**
     * Called when json content is
     * received on http callback.
     */
    public void onResponse(JSONObject json) throws IOException;
}
