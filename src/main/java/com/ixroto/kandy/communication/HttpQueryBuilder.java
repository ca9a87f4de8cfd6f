/*
 * Builds the starting query parameters for a request and fetches the stored domain or user access
 * token chosen by AccessTokenType.
 */
package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;

public final class HttpQueryBuilder {

    public enum AccessTokenType {
        UNKNOWN,
        DOMAIN,
        USER
    }

    /**
     * Returns base query params.
     */
    public static QueryParams withKey(String key) {
        // Starts a fresh QueryParams holding only the key pair; executeRequest refuses to send
        // when that value is null or empty.
        final QueryParams queryParams = new QueryParams();
        queryParams.put("key", key);
        return queryParams;
    }

    public static String getAccessToken(AccessTokenType type){

        KandyLog.d("HttpQueryBuilder","getAccessToken: type: "+type);

        String accessToken = null;

        switch (type){

            case DOMAIN:
                accessToken = KandyCore.getInstance().getStateManager().getDomain().getAccessToken();
                break;

            case USER:
                accessToken = KandyCore.getInstance().getStateManager().getUser().getAccessToken();
                break;

            // UNKNOWN lands here, so the method logs an error and returns null.
            default:
                KandyLog.e("HttpQueryBuilder", "getAccessToken:  unknown access token type");

        }

        // Only whether a token exists is logged, never its value.
        KandyLog.d("HttpQueryBuilder","getAccessToken:" + (accessToken == null ? "null" : "<redacted>"));

        return accessToken;
    }
}
