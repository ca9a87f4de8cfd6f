/*
 * Runs a lazily created singleton that sends the SDK's sign-up, token, provisioning and sign-off
 * REST requests asynchronously through HttpRequestHelper, mostly against the configured API base
 * URL. Each request method follows the same path: it checks its inputs, reads a stored domain or
 * user access token (or an API key), turns it into keyed query parameters, adds request fields,
 * and posts with a response handler that wraps or receives the caller's callback. The two token
 * methods write the received token into KandyCore's state manager, and several other methods later
 * read domain or user tokens through HttpQueryBuilder. Input or token failures are reported
 * through the callback with a numeric code, and no request is sent.
 */
package com.ixroto.kandy.chat.service;

import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.call.CallListener;
import com.ixroto.kandy.api.call.CallStateListener;
import com.ixroto.kandy.api.call.ChannelType;
import com.ixroto.kandy.api.call.MessageInfo;
import com.ixroto.kandy.api.call.MessageListener;
import com.ixroto.kandy.api.call.NotificationListener;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.NetworkType;
import com.ixroto.kandy.api.services.events.ProvisionDataCallback;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.rest.RestServiceBase;
import com.ixroto.kandy.rest.handlers.AccessTokenResponseHandler;
import com.ixroto.kandy.rest.handlers.AppVersionCheckResponseHandler;
import com.ixroto.kandy.rest.handlers.DomainAccessTokenResponseHandler;
import com.ixroto.kandy.rest.handlers.ProvisionDataResponseHandler;
import com.ixroto.kandy.rest.handlers.ProvisionInfoResponseHandler;
import com.ixroto.kandy.rest.handlers.ProvisionResponseHandler;
import com.ixroto.kandy.rest.handlers.UserAccessTokenResponseHandler;
import com.ixroto.kandy.rest.handlers.UserExistenceResponseHandler;
import com.ixroto.kandy.rest.handlers.UserInfoResponseHandler;
import com.ixroto.kandy.rest.handlers.ValidationResponseHandler;
import com.ixroto.kandy.provisioning.params.DeviceValidationCodeParams;
import com.ixroto.kandy.provisioning.params.StringWrapper;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.device.DeviceInfoProvider;
import com.ixroto.kandy.port.network.Reachability;
import com.ixroto.kandy.port.telephony.TelephonyInfo;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final singleton REST service whose methods override RestServiceBase; it holds no per-request
 * state beyond the shared instance.
 */
public final class SignupCoreService extends RestServiceBase {

    private static final String LOG_TAG = "KandySignupCoreService";
    /**
     * Query parameter name that carries the caller's reSend flag on createUser requests.
     */
    private final static String googleOTPValidate = "googOTPValidate";
    /**
     * Each endpoint constant is a relative path prefixed with the SDK version; it is passed as the
     * path argument together with a base URL when posting.
     */
    private static final String domainAccessTokensUrl = SdkConfig.sdkVersion + "/domains/accesstokens";
    private static final String domainUserAccessTokensUrl = SdkConfig.sdkVersion + "/domains/users/accesstokens";
    private static final String userAccessTokensUrl = SdkConfig.sdkVersion + "/users/accesstokens";

    private static final String smsVerificationUrl = SdkConfig.sdkVersion + "/domains/verifications/smss";
    private static final String ivrVerificationUrl = SdkConfig.sdkVersion + "/domains/verifications/ivr";
    private static final String userDevicesUrl = SdkConfig.sdkVersion + "/users/devices";
    private static final String registrationsUrl = SdkConfig.sdkVersion + "/api_wrappers/registrations";
    private static final String verificationCodesUrl = SdkConfig.sdkVersion + "/domains/verifications/codes";
    private static final String provisionUserUrl = SdkConfig.sdkVersion + "/domains/provision/users/user";
    private static final String userIdUrl = SdkConfig.sdkVersion + "/domains/users/user_id";
    private static final String userDetailsUrl = SdkConfig.sdkVersion + "/api_wrappers/registrations/users/details";
    private static final String userRegistrationsUrl = SdkConfig.sdkVersion + "/domains/users/registrations";
    private static final String provisionUsersUserUrl = SdkConfig.sdkVersion + "/users/provision/users/user";
    private static final String usersExistsUrl = SdkConfig.sdkVersion + "/users/exists";
    private static final String appVersionsUrl = SdkConfig.sdkVersion + "/domains/app/versions";


    /**
     * Shared instance, created on the first getInstance call.
     */
    private static SignupCoreService instance;


    private SignupCoreService() {
        KandyLog.logDebug(LOG_TAG, "initialize KandySignupCoreService");
    }


    /**
     * Synchronized so that concurrent first calls create and return a single instance.
     */
    public synchronized static SignupCoreService getInstance() {
        if (instance == null) {
            instance = new SignupCoreService();
        }

        return instance;
    }


    @Override
    public final void requestDomainAccessToken(String apiKey, String apiSecret, final AccessTokenResponseHandler callback) {
        KandyLog.logDebug(LOG_TAG, "getCustomerLevelAccessToken: " + "apiKey: " + apiKey + " listener: " + callback);

        QueryParams queryParams = HttpQueryBuilder.withKey(apiKey);
        queryParams.put("domain_api_secret", apiSecret);

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, domainAccessTokensUrl, queryParams, new DomainAccessTokenResponseHandler(new AccessTokenResponseHandler() {
            @Override
            public void handleEvent(int statusCode, String err) {
                if (callback != null) {
                    callback.handleEvent(statusCode, err);
                }
            }

            @Override
            public void onAccessTokenReceived(StringWrapper accessToken) {
                String key = accessToken.getValue();
                KandyCore.getInstance().getStateManager().getDomainState().setDomainAccessToken(key);

                if (callback != null) {
                    callback.onAccessTokenReceived(accessToken);
                }
            }
        }));
    }

    @Override
    public final void requestUserAccessToken(String apiKey, String apiSecret, final AccessTokenResponseHandler callback) {
        KandyLog.logDebug(LOG_TAG, "getCustomerAccessToken: " + "apiKey: " + apiKey + " listener: " + callback);

        QueryParams queryParams = HttpQueryBuilder.withKey(apiKey);
        queryParams.put("user_api_secret", apiSecret);

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, userAccessTokensUrl, queryParams, new UserAccessTokenResponseHandler(new AccessTokenResponseHandler() {
            @Override
            public void handleEvent(int statusCode, String err) {
                if (callback != null) {
                    callback.handleEvent(statusCode, err);
                }
            }

            @Override
            public void onAccessTokenReceived(StringWrapper accessToken) {
                String key = accessToken.getValue();
                KandyCore.getInstance().getStateManager().getUserState().setUserAccessToken(key);

                if (callback != null) {
                    callback.onAccessTokenReceived(accessToken);
                }
            }
        }));
    }

    @Override
    public void createUser(ChannelType method, String userID, String countryNameShort, String ivrCallInterceptPrefix, boolean reSend, IntCallback listener){
        KandyLog.logDebug(LOG_TAG, "sendSignupRequest: " + "methoud: " + method + " userID: " + userID + " countryNameShort: " + countryNameShort);

        if (method == null) {
            KandyLog.logError(LOG_TAG, "sendValidationCodeWrapper:  Invalid validation methoud: " + method);
            if (listener != null) {
                listener.handleEvent(2002, "invalid validation methoud: " + method);
            }
            return;
        }

        if (userID == null || TextUtils.isEmpty(userID)) {
            KandyLog.logError(LOG_TAG, "sendValidationCodeWrapper:  Invalid user ID");
            if (listener != null) {
                listener.handleEvent(2002, "invalid user ID: " + userID);
            }
            return;
        }

        if (countryNameShort == null || TextUtils.isEmpty(countryNameShort)) {
            KandyLog.logError(LOG_TAG, "sendValidationCodeWrapper:  Invalid country code");
            if (listener != null) {
                listener.handleEvent(2002, "invalid country code: " + countryNameShort);
            }
            return;
        }

        // A null domain token stops here, before any body is built or request sent.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.DOMAIN);

        if (accessToken == null) {
            KandyLog.logError(LOG_TAG, "sendSignupRequest:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("user_country_code", countryNameShort);
            jsonBody.put("user_phone_number", userID);
            // The intercept prefix is only put in the body when given, so a null prefix omits the
            // key entirely.
            if (ivrCallInterceptPrefix != null) {
                jsonBody.put("ivr_call_intercept_prefix", ivrCallInterceptPrefix);
            }
        } catch (JSONException e) {
            KandyLog.logError(LOG_TAG, "sendValidationCodeViaSMS:  " + e.getLocalizedMessage());
            if (listener != null) {
                listener.handleEvent(10501, e.getLocalizedMessage());
                return;
            }
        }

        String url;
        // Only SMS and CALL map to endpoints; any other channel is rejected and nothing is posted.
        switch (method) {
            case SMS:
                url = smsVerificationUrl;
                break;

            case CALL:
                url = ivrVerificationUrl;
                break;

            default:
                if (listener != null) {
                    listener.handleEvent(10501, "unknown validation methoud: " + method);
                    return;
                }
                return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        // The boolean is sent as the text "true" or "false".
        queryParams.put(googleOTPValidate, String.valueOf(reSend));

        // ResponseHandler is given the listener, and onSuccess casts it back to IntCallback to
        // deliver the length through onResult.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, jsonBody, new ResponseHandler(listener) {
            @Override
            public void onSuccess(JSONObject result) {
                KandyLog.logDebug(LOG_TAG, "parseResponse: result: " + result);
                // Falls back to a length of 4 when the response carries none
                int validationLength = 4;

                try {
                    // For example, a result of {"otp_generation_length":6} yields 6. A null result
                    // or a missing field keeps the default of 4. A value that getInt cannot
                    // convert throws JSONException, which is logged and also leaves 4.
                    if ((result != null) && (result.has("otp_generation_length"))) {
                        validationLength = result.getInt("otp_generation_length");
                    } else {
                        KandyLog.logDebug(LOG_TAG, "parseResponse: result=NULL");
                    }
                } catch (JSONException e) {
                    KandyLog.logError(LOG_TAG, "parseResponse:  " + e.getLocalizedMessage());
                }

                if (listener != null) {
                    ((IntCallback) listener).onResult(validationLength);
                }
            }
        });

    }

    @Override
    public void requestValidation(final String phoneNumber, final String validationCode, String twoLetterISOCountryCode, final CallStateListener callback) {
        KandyLog.logDebug(LOG_TAG, "validation: " + "phoneNumber: " + phoneNumber + " twoLetterISOCountryCode: " + twoLetterISOCountryCode);

        if ((phoneNumber == null) || TextUtils.isEmpty(phoneNumber)) {
            if (null != callback) {
                callback.handleEvent(2002, "invalid phone number: " + phoneNumber);
            }
            return;
        }

        if ((twoLetterISOCountryCode == null) || TextUtils.isEmpty(twoLetterISOCountryCode)) {
            if (null != callback) {
                callback.handleEvent(2002, "invalid two letter ISO country code: " + twoLetterISOCountryCode);
            }
            return;
        }

        if ((validationCode == null) || TextUtils.isEmpty(validationCode)) {
            if (null != callback) {
                callback.handleEvent(2002, "invalid validation code: " + validationCode);
            }
            return;
        }

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.DOMAIN);

        if ((accessToken == null)) {
            if (null != callback) {
                callback.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        DeviceInfoProvider deviceInfoProvider = DeviceInfo2.getInstance().getDeviceInfo();
        // The native device id comes from the session service, while platform, model and OS
        // version come from the device info provider.
        String nativeDeviceId = Kandy.getSessionService().getDevice().getDeviceNativeId();
        String deviceFamily = deviceInfoProvider.getPlatform();
        String deviceName = deviceInfoProvider.getDeviceModel();
        String osVersion = deviceInfoProvider.getOsVersion();

        DeviceValidationCodeParams deviceValidationCode = new DeviceValidationCodeParams(validationCode, nativeDeviceId,
                deviceFamily, deviceName,
                osVersion, twoLetterISOCountryCode,
                phoneNumber);

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        // The client software type repeats the platform string also used as the device family in
        // the body.
        queryParams.putInt("client_sw_version", 661);
        queryParams.put("client_sw_type", DeviceInfo2.getInstance().getDeviceInfo().getPlatform());

        // The anonymous listener only forwards errors and success to the caller and logs the
        // signed-up number, so a null callback is tolerated.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, registrationsUrl, queryParams, deviceValidationCode.toJson(), new ValidationResponseHandler(new CallStateListener() {
            @Override
            public void handleEvent(int errCode, String errText) {
                if (null != callback) {
                    callback.handleEvent(errCode, errText);
                }
            }

            @Override
            public void onSuccess(MessageInfo msgInfo) {
                KandyLog.logDebug(LOG_TAG, "onRequestSuccess: " + " number: " + phoneNumber + " successfully signup");
                if (null != callback) {
                    callback.onSuccess(msgInfo);
                }
            }
        }));
    }

    @Override
    public void requestUserProvision(String emailAddress, final MessageListener callback) {
        KandyLog.logDebug(LOG_TAG, "getUserDetails: " + "emaliAddress: " + emailAddress);

        if ((emailAddress == null) || TextUtils.isEmpty(emailAddress)) {
            if (callback != null) {
                callback.handleEvent(2002, "invalid email Address: " + emailAddress);
            }
            return;
        }

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.DOMAIN);

        if ((accessToken == null)) {
            if (callback != null) {
                callback.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("user_id", emailAddress);
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, provisionUserUrl, queryParams, new ProvisionResponseHandler(callback));
    }

    /**
     * Send the header enhancement provision request
     */
    @Override
    public void requestProvisionInfo(CallListener callback) {

        // The user token is preferred; when none is stored, a fixed key string is used as the
        // query key instead. An empty key aborts with 10510.
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            // There is no user access token, use the header enhancement API key instead
            KandyLog.logInfo(LOG_TAG, "getHeaderEnhancementProvisionInfo:  no accessToken, using API key");
            String apiKey = "YOUR_HE_API_KEY";
            //Verify API key is valid
            if (TextUtils.isEmpty(apiKey)) {
                KandyLog.logError(LOG_TAG, "getHeaderEnhancementProvisionInfo:  invalid HE Key");
                if (callback != null) {
                    callback.handleEvent(10510, "invalid apiKey: " + apiKey);
                }
                return;
            } else {
                accessToken = apiKey;
            }
        }
        // Collects device and network identifiers that are sent as optional query parameters
        // below.
        String nativeId = Kandy.getSessionService().getDevice().getDeviceNativeId();
        Reachability.getInstance();
        // True only when the reported network type equals WIFI; it is sent as "yes" or "no".
        boolean wifiConnected = Reachability.getNetworkType().equals(NetworkType.WIFI)?true:false;
        // A value of -1 marks the cell id as unknown. If reading it throws SecurityException, the
        // -1 stays and the parameter is left out of the query. The LAC is handled the same way.
        int cellId = -1;
        try {
            cellId = TelephonyInfo.getInstance().getCellId();
        } catch (SecurityException e) {
            KandyLog.logError(LOG_TAG, e.getLocalizedMessage());
        }
        String mcc = TelephonyInfo.getInstance().getMcc();
        String mnc = TelephonyInfo.getInstance().getMnc();
        int lac = -1;
        try {
            lac = TelephonyInfo.getInstance().getLac();
        } catch (SecurityException e) {
            KandyLog.logError(LOG_TAG, e.getLocalizedMessage());
        }
        // The IMSI stays null on SecurityException; TextUtils.isEmpty treats null as empty, so it
        // is then omitted. MCC and MNC are read without a SecurityException guard.
        String imsi = null;
        try {
            imsi = TelephonyInfo.getInstance().getSubscriberId();
        } catch (SecurityException e) {
            KandyLog.logError(LOG_TAG, e.getLocalizedMessage());
        }

        // Only identifiers that were actually obtained are added, so the query's set of keys
        // varies with permissions and radio state.
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("device_native_id", nativeId);
        queryParams.put("wifi", wifiConnected ? "yes" : "no");
        if (cellId != -1) {
            queryParams.putInt("cellId", cellId);
        }
        if (!TextUtils.isEmpty(mcc)) {
            queryParams.put("MCC", mcc);
        }
        if (!TextUtils.isEmpty(mnc)) {
            queryParams.put("MNC", mnc);
        }
        if (lac != -1) {
            queryParams.putInt("LAC", lac);
        }
        if (!TextUtils.isEmpty(imsi)) {
            queryParams.put("imsi", imsi);
        }
        // The host URL is derived after the device data has been gathered. A null or empty result
        // aborts with 10011 and nothing is sent.
        String provisionUrl = getHeaderEnhancementServicesUrl();
        if (TextUtils.isEmpty(provisionUrl)) {
            if (callback != null) {
                callback.handleEvent(10011, "Please check you host URL format.");
            }
            return;
        }

        // Posted to the derived header enhancement host rather than the API base URL, with a null
        // body.
        HttpRequestHelper.postAsync(provisionUrl, userRegistrationsUrl, queryParams, null, new ProvisionInfoResponseHandler(callback));
    }

    /**
     * Returns the URL of the header enhancement services: plain http on the host of the API base URL,
     * or null if the API base URL is malformed.
     * <p/>
     * The header enhancement provision API is reached at {@link #userRegistrationsUrl}.
     */
    private static String getHeaderEnhancementServicesUrl() {

        // Create the needed url.
        KandyLog.logDebug(LOG_TAG, "getHeaderEnhancementServicesUrl: "+ " ");
        String heUrl;

        try {
            URL url = new URL(KandyGlobalSettings.getInstance().apiBaseUrl);
            heUrl = "http://" + url.getHost();

        } catch (MalformedURLException e) {
            KandyLog.logError(LOG_TAG, "getHeaderEnhancementProvisionInfo: " + e.getLocalizedMessage());
            heUrl = null;
        }
        return heUrl;
    }


    @Override
    public void requestUserProvisionInfo(String countryCode, String phoneNumber, final UserProvisionInfoCallback callback) {
        String apiKey = Kandy.getSessionService().getApiCredentials().getApiKey();

        if (TextUtils.isEmpty(apiKey)) {
            if (callback != null) {
                callback.onError(2002, "invalid apiKey: " + apiKey);
            }
            return;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            if (callback != null) {
                callback.onError(2002, "invalid user phone number: " + phoneNumber);
            }
            return;
        }
        if (TextUtils.isEmpty(countryCode)) {
            if (callback != null) {
                callback.onError(2002, "invalid user teo letter country code: " + countryCode);
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(apiKey);
        queryParams.put("user_phone_number", phoneNumber);
        queryParams.put("user_country_code", countryCode);
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, userDetailsUrl, queryParams, new UserInfoResponseHandler(callback));
    }

    @Override
    public void requestDeviceInfo(final VoidCallback callback) {
        KandyLog.logDebug(LOG_TAG, "sendSignoffRequest: " + "listener: " + callback);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        if (accessToken == null) {
            KandyLog.logError(LOG_TAG, "sendSignoffRequest:  invalid accessToken");
            if (null != callback) {
                callback.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }


        String deviceID = KandyCore.getInstance().getStateManager().getUserState().getDeviceId();
        if (deviceID == null) {
            KandyLog.logError(LOG_TAG, "sendSignoffRequest:  invalid device ID");
            if (null != callback) {
                callback.handleEvent(2002, "invalid device ID: " + deviceID);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("device_id", deviceID);

        KandyLog.logDebug(LOG_TAG, "clear: reset kandy session");
        //Reset everything from KandySession
        KandyCore.getInstance().resetStateManager();

        KandyLog.logDebug(LOG_TAG, "clear: shutDownAsync Executors");
        //Clear executors
        HttpRequestHelper.shutDownAsync();

        // The delete goes to the user devices path on the API base URL with the device id as a
        // parameter.
        HttpRequestHelper.deleteAsync(
                KandyGlobalSettings.getInstance().apiBaseUrl,
                userDevicesUrl, queryParams,
                new DefaultResponseHandler(new VoidCallback() {
                    @Override
                    public void onResult() {
                        if (null != callback) {
                            callback.onResult();
                        }
                    }

                    // Errors are also reported to the caller as onResult, so the caller is
                    // notified the same way whether the delete succeeds or fails.
                    @Override
                    public void handleEvent(int errcode, String errMsg) {
                        if (null != callback) {
                            callback.onResult();
                        }
                    }
                }));
    }

    @Override
    public void requestUserExistence(String userId, String domain, final NotificationListener callback) {
        KandyLog.logDebug(LOG_TAG, "checkUserExists: " + "userId: " + userId + " listener: " + callback);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        if (accessToken == null) {
            KandyLog.logError(LOG_TAG, "checkUserExists:  invalid accessToken");
            if (null != callback) {
                callback.handleEvent(2003, " invalid accessToken");
            }
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (null != callback) {
                callback.handleEvent(2003, "invalid user id: " + userId);
            }
            return;
        }

        if (TextUtils.isEmpty(domain)) {
            if (null != callback) {
                callback.handleEvent(2003, "invalid domain: " + domain);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("user_id", userId);
        queryParams.put("domain_name", domain);
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, usersExistsUrl, queryParams, new UserExistenceResponseHandler(callback));
    }

    @Override
    public void requestCallAccess(final UserUri userId, final ProvisionDataCallback callback) {
        KandyLog.logDebug(LOG_TAG, "getUserProvisionData: " + "userId: " + userId);

        if ((userId == null) || TextUtils.isEmpty(userId.getUserName())) {
            if (null != callback) {
                callback.onError(2002, "invalid userId : " + userId);
            }
            return;
        }

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        if ((accessToken == null)) {
            if (null != callback) {
                callback.onError(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("user_id", userId.getUserName());
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, provisionUsersUserUrl, queryParams, new ProvisionDataResponseHandler(callback));
    }

    @Override
    public void requestAppVersion(final MessageHandler callback) {
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.DOMAIN);

        if (accessToken == null) {
            KandyLog.logError(LOG_TAG, "getRecommendedAppVersion:  invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510,
                        "invalid access token"
                );
            }

            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, appVersionsUrl, queryParams, new AppVersionCheckResponseHandler(callback));
    }
}
