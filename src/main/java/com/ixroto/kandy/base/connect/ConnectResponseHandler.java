/*
 * Turns a successful connect reply into a SessionData and passes it to the ConnectResponse
 * listener through onConnected. onSuccess first works out the clock offset between device and
 * server and stores it in the state manager. It then builds the domain and user objects and the
 * primary and backup Spidr configurations, pushing both configurations into the AccessSettings
 * fetched at construction. It also reads the report state and call settings. In parseDomain and
 * parseUser each field is read in its own try block, so a missing key is logged and left unset
 * instead of stopping the parse.
 */
package com.ixroto.kandy.base.connect;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.events.User;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.CallSettings;
import com.ixroto.kandy.settings2.ReportState;
import com.ixroto.kandy.settings2.SessionData;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectResponseHandler extends ResponseHandler {
    /**
     * Fetched once in the constructor from the session manager; each successful response
     * overwrites its primary and backup configurations.
     */
    private AccessSettings notifier;

    /**
     * Creates the handler for the given listener.
     */
    public ConnectResponseHandler(final ConnectResponse listener) {
        // The listener handed to the superclass is cast back to ConnectResponse at the end of
        // onSuccess, so this constructor's parameter type is what keeps that cast valid.
        super(listener);
        notifier = KandyCore.getInstance().getComponents().getSessionManager().getAccessSettings();
    }

    @Override
    public final void onSuccess(final JSONObject result) {
        KandyLog.d("ConncetResponseHandler", "parseResponse:");
        String message;

        // A null body reports error code 10501 and returns early, so onConnected is never called
        // and no configuration is touched.
        if (result == null) {
            // Raise an error
            handleEvent(10501,  " empty response");
            return;
        }

        // The offset is device time minus server time; for local_timestamp 1000 and
        // server_timestamp 400 it is 600. If server_timestamp is missing, getLong throws, the
        // catch only logs, no correction is stored, and parsing continues.
        try {
            long timeCorrection = 0;
            long serverTimestamp = result.getLong("server_timestamp");
            long localTimestamp = System.currentTimeMillis();

            // An existing local_timestamp is reused; otherwise the current device time is written
            // into the JSON, and because that same object is later stored with setJson, the saved
            // response carries the reference time used here.
            if (result.has("local_timestamp")) {
                localTimestamp = result.getLong("local_timestamp");
                timeCorrection = localTimestamp - serverTimestamp;
                message = "parseResponse: time correction was found " + timeCorrection;
            } else {
                result.put("local_timestamp", localTimestamp);
                timeCorrection = localTimestamp - serverTimestamp;
                message = "parseResponse: new time correction " + timeCorrection;
            }
            KandyLog.d("ConncetResponseHandler", message);
            KandyCore.getInstance().getStateManager().setTimeCorrection(timeCorrection);
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler", "parseResponse:  " + e.getLocalizedMessage());
        }

        // result is known to be non-null here, so parseDomain and parseUser always return an
        // object, though some of its fields may be unset.
        final Domain account = parseDomain(result);

        final User user = parseUser(result);

        final SpidrConfigurationData config = GlobalConfigurationResponseHandler.parseSpidrConfiguration(result);
        notifier.setPrimaryConfig(config);

        // The backup configuration goes only to the access settings; unlike the primary one, it is
        // not placed in SessionData.
        final SpidrConfigurationData backupConfig = GlobalConfigurationResponseHandler.parsePstnSpidrConfiguration(result);
        notifier.setBackupConfig(backupConfig);

        final ReportState state = GlobalConfigurationResponseHandler.parseKandyConfiguration(result);

        final CallSettings callSettings = KandyWebSocketConfigurationResponseHandler.parseWebSocketConfiguration(result);

        // setJson stores the response object itself, including any local_timestamp added above.
        final SessionData data = new SessionData();
        data.setAccount(account);
        data.setService(user);
        data.setConfig(config);
        data.setState(state);
        data.setMedia(callSettings);
        data.setJson(result);

        ((ConnectResponse)listener).onConnected(data);
    }

    /**
     * Reads the domain data from the response.
     *
     * @param result Object JSON
     * @return an instance of object with domain data
     */
    private static Domain parseDomain(final JSONObject result) {
        KandyLog.d("ConncetResponseHandler", "parseDomainData:");

        if (result == null) {
            KandyLog.w("ConncetResponseHandler", "parseDomainData:  empty data");
            return null;
        }

        // Name and alias are read in separate try blocks so that a missing domain_name does not
        // prevent the alias from being read from domain_access_token.
        final Domain account = new Domain();

        try {
            account.setName(result.getString("domain_name"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseDomainData:  " + e.getLocalizedMessage());
        }

        try {
            account.setAlias(result.getString("domain_access_token"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseDomainData:  " + e.getLocalizedMessage());
        }

        return account;
    }

    /**
     * Assigns user data to userData object
     *
     * @param result Object JSON
     * @return an instance of object with user data
     */
    private static User parseUser(final JSONObject result) {
        KandyLog.d("ConncetResponseHandler", "parseUserData:");

        if (result == null) {
            KandyLog.w("ConncetResponseHandler", "parseUserData:  empty data");
            return null;
        }

        // Each of the five keys is read independently; any missing one leaves only that field
        // unset on the returned User.
        final User userData = new User();

        try {
            userData.setKandyDeviceId(result.getString("device_id"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseUserData:  " + e.getLocalizedMessage());
        }

        try {
            userData.setAccessToken(result.getString("user_access_token"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseUserData:  " + e.getLocalizedMessage());
        }

        try {
            userData.setUser(result.getString("user_id"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseUserData:  " + e.getLocalizedMessage());
        }

        try {
            String userId = result.getString("full_user_id");
            KandyLog.d("ConncetResponseHandler", "parseUserData: userId: " + userId);
            userData.setUserId(userId);
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseUserData:  " + e.getLocalizedMessage());
        }

        try {
            userData.setPassword(result.getString("user_password"));
        } catch (final JSONException e) {
            KandyLog.w("ConncetResponseHandler","parseUserData:  " + e.getLocalizedMessage());
        }

        // The full User is logged at debug level through its toString.
        KandyLog.d("ConncetResponseHandler", "parseUserData: userData:  " + userData.toString());
        return userData;
    }
}
