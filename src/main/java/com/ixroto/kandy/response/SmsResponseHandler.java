/*
 * Pulls "providerType" from an SMS response and always passes it to the StringCallback, as null
 * when the body is null or the key cannot be read.
 */
package com.ixroto.kandy.response;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsResponseHandler extends ResponseHandler
{
    public SmsResponseHandler(StringCallback listener)
    {
        super(listener);
    }

    @Override
    public final void onSuccess(JSONObject responseBodyJson)
    {
        String providerType = null;
        if( responseBodyJson != null )
        {
            try
            {

                providerType = responseBodyJson.getString("providerType");
            }
            catch( JSONException e )
            {
                KandyLog.logWarn("KandySMSResponseHandler", "parseResponse JSONException " + e.getLocalizedMessage() );
            }
        }
        ((StringCallback)listener).onResult(providerType);
    }
}
