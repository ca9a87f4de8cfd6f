package com.ixroto.mobile.core.restmanager;

import android.util.Base64;

import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RestUtils {

    static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
    private static final String TAG = "RestUtils";

    /**
     * Generate a {@link String} form URL by appending a query string to it.
     * The query string is parsed from given parameters that are acting as
     * GET parameters.
     *
     * @param {@link String}, url not null.
     * @param {@link RestRequestHttpParameters}, given parameters, not null.
     *
     * @return {@link String} generated URL.
     */
    static String createGetRequestURL(String url, RestRequestHttpParameters parameters) {
        // An empty parameter list returns url unchanged, with no "?" appended.
        List<RestParameter> paramequestters = parameters.getParams();
        if (paramequestters.isEmpty())
            return url;

        StringBuffer getRequestBuilder = new StringBuffer();
        getRequestBuilder.append(url);
        getRequestBuilder.append("?"); //$NON-NLS-1$

        for (RestParameter param : paramequestters) {
            String key = param.getName();
            String value = param.getValue();
            String encodedValue = value;
            try {
                // Only values are encoded; keys go in as given. Form encoding turns a space into
                // "+", so "a b" becomes "a+b". If encoding fails, the raw value is used.
                encodedValue = URLEncoder.encode(value, UTF_8);
            } catch (UnsupportedEncodingException e) {
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Get parameter " + key + " = " + value + " can't be encoded. UTF-8 encoding is not supported! Will add the parameter without encoding.");
            }

            getRequestBuilder.append((getRequestBuilder.length() > url.length() + 1 ? "&" : "") + key + "=" + encodedValue);
        }
        return getRequestBuilder.toString();
    }

    /**
     * Generates a {@link RestHeader} instance which is populated with
     * necessary HTTP header values for a request. Those values are
     * not related to the request body therefore for a request which
     * will include a body this is not a complete HTTP header itself,
     * it only contains basic headers.
     *
     * @return {@link RestHeader}  including basic HTTP header fields.
     */
    static RestHeader getDefaultHeaders() {

        String baseUrl = Config.getBaseUrl();

        RestHeader header = new RestHeader();
        header.addHeaderItem("Host", baseUrl); //$NON-NLS-1$
        header.addHeaderItem("Connection","keep-alive"); //$NON-NLS-1$ //$NON-NLS-2$
        header.addHeaderItem("Accept", "application/json");

        // Anonymous logins send no credentials. Otherwise KANDY-KEY is sent when kandyVersion is
        // set, is not "none" and sendKandyTokenInRestHeader is true; in every other case Basic
        // auth is sent.
        if(Constants.LoginType.TOKEN_BASED_ANONYMOUS.equals(Config.loginType)
                || Constants.LoginType.REGULAR_ANONYMOUS.equals(Config.loginType)){
            //Not add auth header. This is anonymous login
        }
        else if (Config.kandyVersion != null && !Config.kandyVersion.equals("none") && Config.sendKandyTokenInRestHeader) {
            header.addHeaderItem("KANDY-KEY", Config.kandyToken); //$NON-NLS-1$
        }
        else {
            String userName = Config.userName;
            String authName = Config.authName;
            String password = Config.password;

            // A non-empty authName takes precedence; a null or "" authName falls back to userName.
            String user = (authName != null && !authName.equals("")) ? authName : userName;

            LogManager.log(Constants.LogLevel.INFO, TAG, "Connecting with userName/authorizationName/password scenario.");

            String authorizationString = user + ":" + password;
            // NO_WRAP keeps the Base64 output on one line, since a line break would split the
            // header value. For example "u:p" encodes to "dTpw". Bytes come from the default
            // charset.
            byte[] encodedAuthenticationString = Base64.encode(authorizationString.getBytes(), Base64.NO_WRAP);
            String encodedRequestHeader = "basic " + new String(encodedAuthenticationString);
            header.addHeaderItem("Authorization", encodedRequestHeader.trim()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        header.addHeaderItem("Accept-Encoding", "gzip,deflate,sdch");
        header.addHeaderItem("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.6,en;q=0.4,de;q=0.2");

        return header;
    }

    /**
     * Generates a {@link RestHeader} instance with the basic HTTP header
     * values of {@link #getDefaultHeaders()} plus a JSON Content-Type header,
     * for requests which include a body.
     *
     * @return {@link RestHeader}  including basic HTTP header fields and Content-Type.
     */
    protected static RestHeader getDefaultHeadersForBody() {
        // Content-Type is added on top of the full default set, so the same auth branch applies.
        RestHeader header = getDefaultHeaders();
        header.addHeaderItem("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
        return header;
    }

    /**
     * Uses the same Basic credentials as getDefaultHeaders, with no anonymous or KANDY-KEY branch.
     * Host is the push server URL's authority, i.e. host plus any port.
     */
    public static RestHeader getDefaultCPaaSHeaders() {

        RestHeader header = new RestHeader();
        header.addHeaderItem("Host", Configuration.getInstance().getPushServerURL().getAuthority());
        header.addHeaderItem("Connection", "keep-alive");
        header.addHeaderItem("Accept", "application/json");

        String userName = Config.userName;
        String authName = Config.authName;
        String password = Config.password;

        String user = (authName != null && !authName.equals("")) ? authName : userName;

        String authorizationString = user + ":" + password;

        byte[] encodedAuthenticationString = Base64.encode(authorizationString.getBytes(), Base64.NO_WRAP);
        String encodedRequestHeader = "basic " + new String(encodedAuthenticationString);
        header.addHeaderItem("Authorization", encodedRequestHeader.trim());

        header.addHeaderItem("Accept-Encoding", "gzip,deflate,sdch");
        header.addHeaderItem("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.6,en;q=0.4,de;q=0.2");

        return header;
    }
}
