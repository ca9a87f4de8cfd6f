/*
 * Parses a billing usage response into a CallDetails and passes it to the UsageCallback given at
 * construction. onSuccess reads the "details" object: credit, currency, a "packages" array, a
 * "dids" array and a "didData" object. parsePackages turns each package into a CallSessionInfo
 * record, using parseProperties for its "properties" list, and parseDids copies the dids as
 * strings. Each field is read in its own try block, so a missing or mistyped field only logs a
 * warning and keeps its default value. A null body or a missing details object reports error 10501
 * through handleEvent, and then onUsage is not called.
 */
package com.ixroto.kandy.listener.billing;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.billing.MessageType;
import com.ixroto.kandy.api.services.billing.UsageCallback;
import com.ixroto.kandy.api.services.billing.UsageRecord;
import com.ixroto.kandy.session.model.CallDetails;
import com.ixroto.kandy.session.model.CallOptions;
import com.ixroto.kandy.session.model.CallSessionInfo;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingResponseHandler extends ResponseHandler
{
    public BillingResponseHandler(UsageCallback listener)
    {
        super(listener);

    }


    /**
     * Copies each array element as a string. An element that getString rejects is logged and
     * skipped, so a three-element array with one bad entry yields a list of two.
     */
    private static ArrayList<String> parseDids(JSONArray didsData)
    {
        ArrayList<String> codecs = new ArrayList<String>();
        for (int i = 0; i < didsData.length(); ++i)
        {
            try
            {
                codecs.add(didsData.getString(i));
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
        }

        return codecs;
    }
    /**
     * Builds one CallSessionInfo per package object. package_id goes to setCallId, meta_package to
     * setSessionId, start_timestamp and end_timestamp to Dates, balance to setDuration, currency
     * to setRemoteSdp, remaining_minutes to setRingTime, and the parsed properties to setExtras. A
     * missing field leaves null, or 0 for the numbers.
     */
    private static ArrayList<UsageRecord> parsePackages(JSONArray packagesData)
    {
        ArrayList<UsageRecord> callSessions = new ArrayList<UsageRecord>();

        for (int i = 0; i < packagesData.length(); ++i)
        {
            JSONObject JSONcallSessionData = null;
            try
            {
                JSONcallSessionData = packagesData.getJSONObject(i);
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            // An element that is not a JSON object stops the whole loop instead of being skipped:
            // for [object, 5, object] only the first package is returned.
            if (JSONcallSessionData == null)
            {
                break;
            }


            String callId = null;
            try
            {
                callId = JSONcallSessionData.getString("package_id");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            String sessionId = null;
            try
            {
                sessionId = JSONcallSessionData.getString("meta_package");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            Date startTime = null;
            try
            {
                // Date(long) takes milliseconds since the epoch, so a value of 1000 becomes one
                // second past it.
                long startTimeLong = JSONcallSessionData.getLong("start_timestamp");
                startTime = new Date(startTimeLong);
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            Date endTime = null;
            try
            {
                long endTimeLong = JSONcallSessionData.getLong("end_timestamp");
                endTime = new Date(endTimeLong);
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            double duration = 0;
            try
            {
                duration = JSONcallSessionData.getDouble("balance");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            String remoteSdp = null;
            try
            {
                remoteSdp = JSONcallSessionData.getString("currency");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            double ringTime = 0;
            try
            {
                ringTime = JSONcallSessionData.getDouble("remaining_minutes");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            // Starts as an empty list, so setExtras gets a list rather than null even when
            // "properties" is absent.
            ArrayList<Object> extras = new ArrayList<Object>();
            JSONArray propertiesArray = null;
            try
            {
                propertiesArray = JSONcallSessionData.getJSONArray("properties");
                if (propertiesArray != null)
                {
                    extras = parseProperties(propertiesArray);
                }
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }

            CallSessionInfo callSession = new CallSessionInfo();
            callSession.setCallId(callId);
            callSession.setSessionId(sessionId);
            callSession.setStartTime(startTime);
            callSession.setEndTime(endTime);
            callSession.setDuration(duration);
            callSession.setRemoteSdp(remoteSdp);
            callSession.setRingTime(ringTime);
            callSession.setExtras(extras);

            // Add to the list
            callSessions.add(callSession);
        }
        return callSessions;
    }

    /**
     * Builds one CallOptions per property object: name is turned into a MessageType by valueOf,
     * remaining_quota goes to setMode and quota_units to setLabel. A non-object element ends the
     * loop early, just as in parsePackages.
     */
    private static ArrayList<Object> parseProperties(JSONArray propertyArray)
    {
        ArrayList<Object> configs = new ArrayList<Object>();
        for (int i = 0; i < propertyArray.length(); ++i)
        {
            JSONObject JSONproperty = null;
            try
            {
                JSONproperty = propertyArray.getJSONObject(i);
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            if (JSONproperty == null)
            {
                break;
            }
            String propertyName = null;
            try
            {
                propertyName = JSONproperty.getString("name");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            int quota = 0;
            try
            {
                quota = JSONproperty.getInt("remaining_quota");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            String label = null;
            try
            {
                label = JSONproperty.getString("quota_units");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            // valueOf throws if the name is null, because "name" was missing, or if it matches no
            // MessageType constant. The catch drops only this property and the loop goes on with
            // the next one.
            try
            {
                CallOptions config = new CallOptions();
                config.setConfig(MessageType.valueOf(propertyName));
                config.setMode(quota);
                config.setLabel(label);
                configs.add(config);
            }
            catch (Exception e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseProperties:  "+e.getLocalizedMessage(), e);
            }
        }
        return configs;
    }

    /**
     * Runs once per successful response and ends in exactly one outcome: onUsage with a
     * CallDetails, or an error event 10501 when the body or "details" is missing.
     */
    @Override
    public final void onSuccess(JSONObject responseBodyJson)
    {
        if( responseBodyJson == null )
        {
            handleEvent(10501, " empty response");
        }
        else
        {
            JSONObject details = null;
            try
            {
                details = responseBodyJson.getJSONObject("details");
            }
            catch (JSONException e)
            {
                KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
            }
            double duration = 0;
            String remoteUri = null;
            ArrayList<UsageRecord> participants = new ArrayList<UsageRecord>();
            ArrayList<String> codecs = new ArrayList<String>();
            // These defaults mean CallDetails gets non-null lists and metadata even when packages,
            // dids or didData are absent; for example, a body holding only credit 4.0 yields empty
            // lists and an empty metadata object.
            JSONObject didData = new JSONObject();
            if (details == null)
            {
                handleEvent(10501,
                        " empty response - empty details");
            }
            else
            {
                try
                {
                    duration = details.getDouble("credit");
                    // a negative credit is reported as zero
                    if (duration < 0)
                    {
                        duration = 0;
                    }
                }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
                }
                try
                {
                    remoteUri = details.getString("currency");
                }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
                }
                JSONArray participantsArray = null;
                try
                {
                    participantsArray = details.getJSONArray("packages");
                    if (participantsArray != null)
                    {
                        participants = parsePackages(participantsArray);
                    }
                }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
                }
                JSONArray codecsArray = null;
                try
                {
                    codecsArray = details.getJSONArray("dids");
                    if (codecsArray != null)
                    {
                        codecs = parseDids(codecsArray);
                    }
                }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
                }
                try
                {
                    didData = details.getJSONObject("didData");
                }
                catch (JSONException e)
                {
                    KandyLog.logWarn("KandyBillingResponseHandler", "parseResponse:  "+e.getLocalizedMessage());
                }

                // Create the details object and set local variables
                CallDetails callDetails = new CallDetails();
                // Mapping from the response: credit goes to duration (so -2.5 arrives as 0),
                // currency to remoteUri, packages to participants, dids to codecs and didData to
                // metadata.
                callDetails.setDuration(duration);
                callDetails.setRemoteUri(remoteUri);
                callDetails.setParticipants(participants);
                callDetails.setCodecs(codecs);
                callDetails.setMetadata(didData);

                // Notify the listener the response was successfully parsed and pass the new object
                ((UsageCallback)listener).onUsage(callDetails);
            }
        }
    }
}
