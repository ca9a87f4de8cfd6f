/*
 * Holds login credentials and a result callback, turns them into the JSON body of the authenticate
 * request, and maps error responses to readable text. getParams adds the credentials on top of the
 * base parameters. The static getError reads either a numeric code, which it looks up in the
 * private AuthErrorCode table to find a string resource, or a nested error object's message.
 */
package com.talsatix.auth;

import android.support.annotation.Nullable;

import com.talsatix.R;
import com.talsatix.comm.JsonWebServiceBaseParams;
import com.talsatix.KandyApplication;
import com.talsatix.config.ConfigKeys;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talsatix.log.LogManager.logger;

/**
 * The login operation parameters
 *
 */
public final class AuthenticationServiceParams extends JsonWebServiceBaseParams {

    private final AuthenticationCallback callback;

    private final String                 username;
    private final String                 password;
    private final String                 appId;
    private final String                 appSecret;
    
    public AuthenticationServiceParams(AuthenticationCallback callback, String username, String password,
                                       String platformDomain, String token) {
        super(1);
        this.callback = callback;
        this.username = username;
        this.password = password;
        // The platform domain and token arguments are kept as appId and appSecret and are later
        // sent under the configured user id and password keys.
        this.appId = platformDomain;
        this.appSecret = token;
    }

    public interface AuthenticationCallback {

        void onSuccess();

        void onFail(String description);
    }

    public final AuthenticationCallback getCallback() {
        return callback;
    }

    @Override
    public final JSONObject getParams() {
        JSONObject params = super.getParams();

        // All four credentials must be present; if any is null, none of them is added and only the
        // base parameters are sent.
        if (username != null && password != null && appId != null && appSecret != null) {
            putString(params, "accountName", username);
            putString(params, "accountPassword", password);

            putString(params, ConfigKeys.userIdKey, appId);
            putString(params, ConfigKeys.userPasswordKey, appSecret);
        }

        return params;
    }

    @Override
    public final void fromJson(@Nullable JSONObject jsonObject) {
        // Parses nothing; the response is only logged.
        if (jsonObject != null) {
            logger.debug("AuthenticationServiceParams:toJSON: " + " " + jsonObject.toString());
        } else {
            logger.error("AuthenticationServiceParams:fromJSON: jsonObject: error " + jsonObject);
        }
    }

    @Nullable
    public static String getError(@Nullable JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // A "code" entry wins over an error object: when the code is present but unknown,
                // the error object is not read. Example: {"code":"2"} maps to WRONG_PASSWORD and
                // returns that localized string, while {"code":"9"} finds no entry, gets 0 and
                // ends in null.
                if (jsonObject.has("code")) {
                    try {
                        int code = Integer.parseInt(jsonObject.getString("code"));
                        int messageId = AuthErrorCode.getErrorMessage(code);
                        // Code 0 also has an entry, so it yields the success text rather than
                        // null.
                        if (messageId != 0) {
                            return KandyApplication.getInstance().getAppContext().getString(messageId);
                        }
                    } catch (NumberFormatException e) {
                        logger.error("AuthenticationServiceParams:getError, failed to parse code " + e
                                .getLocalizedMessage());
                    }
                } else if (jsonObject.has(ConfigKeys.errorKey)) {

                    JSONObject errorJson = jsonObject.getJSONObject(ConfigKeys.errorKey);

                    if (errorJson != null) {
                        return errorJson.getString(ConfigKeys.messageKey);
                    }
                }
            } catch (JSONException e) {
                logger.error("AuthenticationServiceParams:getError, failed to parse json "
                        + e.getLocalizedMessage());
            }
        }
        return null;
    }

    private enum AuthErrorCode {
        SUCCESS(0, R.string.auth_success), ACCOUNT_NOT_EXIST(1, R.string.auth_error_account_not_exist),
        WRONG_PASSWORD(2, R.string.auth_error_wrong_password), ACCOUNT_IS_SUSPENDED(3, R.string.auth_error_account_is_suspended),
        ACCOUNT_NOT_EXIST_2(4, R.string.auth_error_account_not_activated),
        USER_EXCEEDED_MAX_DEVICES(5, R.string.auth_error_user_exceed_max_devices), ALREADY_ASSOCIATED(6, R.string
                .auth_error_already_assosiated),
        ACCOUNT_NOT_ALLOWED(7, R.string.auth_error_account_not_allowed);

        private final int mCode;
        private final int mMessageRes;

        private AuthErrorCode(int code, int messageRes) {
            this.mCode = code;
            this.mMessageRes = messageRes;
        }

        /**
         * Scans the constants in declaration order and returns the resource of the first whose
         * code matches, or 0 when none does, which getError treats as no message.
         */
        public static int getErrorMessage(int code) {
            int messageId = 0;

            for (AuthErrorCode authErrorCodes : AuthErrorCode.values()) {
                if (authErrorCodes.mCode == code) {
                    messageId = authErrorCodes.mMessageRes;
                    break;
                }
            }
            return messageId;
        }
    }
}
