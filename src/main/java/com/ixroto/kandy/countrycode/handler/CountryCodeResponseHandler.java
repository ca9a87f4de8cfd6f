/*
 * Turns a country code reply into a CountryCodeResponse and passes it to the LocationResult
 * listener's handleCountry. When the reply is null or incomplete, it reports error 10501 with a
 * detail text instead.
 */
package com.ixroto.kandy.countrycode.handler;

import com.ixroto.kandy.api.services.location.LocationResult;
import com.ixroto.kandy.countrycode.response.CountryCodeResponse;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code CountryCodeResponseHandler} parses the country code server
 * response and passes it to the listener.
 *
 */
public final class CountryCodeResponseHandler extends ResponseHandler
{

    /**
     * Constructor for {@code CountryCodeResponseHandler}
     * 
     * @param l
     *            The listener that receives the country code
     */
    public CountryCodeResponseHandler(LocationResult l)
    {
        super(l);
    }

    @Override
    public final void onSuccess(JSONObject result)
    {
        String details = null;
        if (null != result)
        {
            try
            {
                // All three keys are required. If any is missing, getString throws and the
                // exception's message becomes the error detail.
                String code = result.getString("countryCode");
                String shortname = result.getString("countryNameShort");
                String longname = result.getString("countryNameLong");
                CountryCodeResponse countryCode = new CountryCodeResponse(code,
                        shortname, longname);
                ((LocationResult) listener).handleCountry(countryCode);
                // Returning here keeps the success path from also reaching the error report below.
                return;
            }
            catch (JSONException e)
            {
                details = e.getLocalizedMessage();
            }
        }
        else
        {
            details = " empty response";
        }
        handleEvent(10501, details);
    }
}
