/*
 * Sends one HTTP or HTTPS request described by a RestRequest and returns the reply as a
 * RestResponse. executeRequest parses the URL, opens either a plain connection or an HTTPS
 * connection whose socket factory is wrapped in TlsSocketFactory (optionally built from a keystore
 * file for client certificates), then sets the method, headers and timeouts, writes any body and
 * reads the reply. It takes the reply body from the input stream, or from the error stream when
 * the server answers with an error, and then copies the status code, reason phrase and headers
 * into the response. Several static Config fields steer each step, so they must be set before a
 * call. Every failure path disconnects any opened connection and throws MobileException.
 */
package com.ixroto.mobile.core.restmanager;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.kandy.communication.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class RestRequestExecutor {

    /**
     * Executes {@link RestRequest}.
     * @param request Request which is built before.
     * @return {@link RestResponse} response.
     */
    static RestResponse executeRequest(RestRequest request) throws MobileException {

        // Stays null until a connection is opened, so the setup catch block knows whether there is
        // anything to disconnect.
        HttpURLConnection connection = null;
        RestResponse response = new RestResponse();
        URL url;

        try {
            url = new URL(request.getURL());
        }catch (MalformedURLException malformedExc){
            // No connection exists yet, so a malformed URL needs no cleanup and is reported as
            // SYSTEM_FAILURE with the parser's message.
            MobileException exc = new MobileException(Constants.ErrorCodes.SYSTEM_FAILURE, malformedExc.getMessage());
            throw exc;
        }

        try {
            // When this flag is false the URL must be https: an http URL makes the
            // HttpsURLConnection cast below throw, which surfaces as SECURITY_FAILURE.
            if (Config.requestHttpProtocol) {
                connection = (HttpURLConnection) url.openConnection();
            } else {

                KeyStore keyStore = null;
                TrustManagerFactory trustManagerFactory = null;
                KeyManagerFactory keyManagerFactory = null;
                SSLContext sslContext = null;

                // The one keystore file supplies both the client key material (opened with
                // KEY_PASSWORD) and the trusted certificates; STORE_PASSWORD only unlocks the
                // file.
                if(Config.certificateValues != null){

                    keyStore = KeyStore.getInstance(Config.certificateValues.STORE_TYPE);
                    FileInputStream keyStoreStream = new FileInputStream(Config.certificateValues.KEY_STORE_FILE);
                    // The finally block closes the file even when load fails on a wrong password
                    // or a corrupt file.
                    try {
                        keyStore.load(keyStoreStream, Config.certificateValues.STORE_PASSWORD.toCharArray());
                    } finally {
                        keyStoreStream.close();
                    }

                    keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    keyManagerFactory.init(keyStore, Config.certificateValues.KEY_PASSWORD.toCharArray());

                    trustManagerFactory = TrustManagerFactory.getInstance("X509");
                    trustManagerFactory.init(keyStore);

                    sslContext = SSLContext.getInstance("TLS");
                    // Passing null for the SecureRandom makes JSSE use its default randomness
                    // source.
                    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                }

                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsURLConnection;
                // Without certificate values, this wrapper around the connection's default factory
                // is the factory that stays in use.
                httpsURLConnection.setSSLSocketFactory(new TlsSocketFactory(httpsURLConnection.getSSLSocketFactory()));

                // Replaces the factory set just above. sslContext is non-null here because it was
                // built under the same condition.
                if(Config.certificateValues != null) {
                    TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
                    httpsURLConnection.setSSLSocketFactory(tlsSocketFactory);
                }

            }
        } catch (Exception e) {
            if(connection != null)
                connection.disconnect();
            // Any setup error, including keystore, password or certificate problems, is reported
            // as SECURITY_FAILURE.
            MobileException exc = new MobileException(Constants.ErrorCodes.SECURITY_FAILURE, e.getLocalizedMessage());
            throw exc;
        }

        String method = request.getMethod();
        List<RestParameter> header = request.getHeader().getMessageHeader();
        try {
            String requestBodyData = null;
            // The comparison is case-sensitive and limited to POST and PUT, so a body on any other
            // method, or on "post", is never sent.
            if (method.equals("POST") || method.equals("PUT")) { //$NON-NLS-1$ //$NON-NLS-2$
                connection.setDoOutput(true);
                requestBodyData = request.getBody() != null ? request.getBody().toString() : null;
            }

            // The JSON Content-Type default applies only when kandyVersion is null or "none". The
            // header loop runs afterwards, so a Content-Type in the request's headers replaces it.
            if (Config.kandyVersion == null || Config.kandyVersion.equals("none"))
                connection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            connection.setRequestMethod(method);
            // Both timeouts are in milliseconds: 30 s to read, 20 s to connect.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(20000);
            for (RestParameter param : header)
                connection.setRequestProperty(param.getName(), param.getValue());

            if (requestBodyData != null) {
                OutputStream out = null;
                try {
                    out = connection.getOutputStream();
                    // Encodes the body with the platform default charset.
                    out.write(requestBodyData.getBytes());
                    out.flush();
                } finally {
                    if (out != null)
                        out.close();
                }
            }

            // getInputStream throws IOException for 4xx and 5xx replies; switching to the error
            // stream keeps the server's error body for the handler. The error stream can be null,
            // which leads to the branch below.
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException ioe) {
                in = connection.getErrorStream();
            }

            String body;

            // A null stream means no body can be read, so the status code and the request's
            // headers and body are logged before failing.
            if(in == null) {
                LogManager.log(Constants.LogLevel.WARNING, "ContentValues", "input stream can not be accessed. Error code : " + connection.getResponseCode());
                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "Error Debug : ");
                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "  -> Headers");

                for (RestParameter param : header){
                    // Credentials are masked so they do not end up in logs
                    String value = "Authorization".equalsIgnoreCase(param.getName()) || "KANDY-KEY".equalsIgnoreCase(param.getName())
                            ? "****" : param.getValue();
                    LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "      " + param.getName() + " = " + value);
                }

                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "  -> Body");
                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "      " + requestBodyData);
                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "  -> Error Code : " + connection.getResponseCode());

                // Thrown inside the try, so the outer catch sees it. That catch passes
                // MobileException through unchanged, so this stays NETWORK_FAILURE.
                MobileException exc = new MobileException(Constants.ErrorCodes.NETWORK_FAILURE, "Input stream is NULL.");
                connection.disconnect();

                throw exc;
                
            } else {
                // Reads the whole body before the disconnect below.
                body = convertStreamToString2(in);
            }
            connection.disconnect();

            response.setResponseCode(connection.getResponseCode());
            response.setResponseBody(body);

            RestHeader restHeader = new RestHeader();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            Iterator<String> keyIterator = headerFields.keySet().iterator();
            // Whichever entry the iterator yields first supplies the reason phrase and is left out
            // of restHeader. For a status line stored under the null key, this is the full text,
            // such as "HTTP/1.1 200 OK".
            Object[] headerValue = headerFields.get(keyIterator.next()).toArray();
            response.setReasonPhrase((String) headerValue[0]);
            while(keyIterator.hasNext()){
                String key = keyIterator.next();
                // Only the first value of a multi-valued header is kept; for example, of two
                // Set-Cookie lines, only the first is stored.
                String value = (String) headerFields.get(key).toArray()[0];
                restHeader.addHeaderItem(key, value);
            }
            response.setResponseHeader(restHeader);

        } catch (Exception e) {
            // Any exception in the block above lands here. The 4012 MobileException is rethrown as
            // is; anything else is rethrown as 4007 with the original message.
            connection.disconnect();
            if (e instanceof MobileException)
                throw (MobileException) e;
            e.printStackTrace();
            MobileException exc = new MobileException(Constants.ErrorCodes.SYSTEM_FAILURE, e.getLocalizedMessage());
            throw exc;
        }
        return response;
    }

    /**
     * Converts <{@link InputStream}> to {@link String}.
     * @param inputStream Input stream of the connection.
     * @return {@link String} body if the response.
     */

    @SuppressWarnings("nls")
    private static String convertStreamToString2(InputStream inputStream) {
        // Reads line by line and appends "\n" after every line, so "a\r\nb" becomes "a\nb\n". Uses
        // the default charset. A read error is rethrown as an unchecked exception, and the stream is
        // always closed.
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null)
            {
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            LogManager.log(Constants.LogLevel.ERROR, "ContentValues", "convertStreamToString(InputStream inputStream) :: IOException : " + e.getLocalizedMessage());
            throw new RuntimeException(e.getLocalizedMessage(), e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                LogManager.log(Constants.LogLevel.ERROR, "ContentValues", "convertStreamToString(InputStream inputStream) :: " + e.getClass() + " : " + e.getLocalizedMessage());
            }
        }

        // An empty stream yields "".
        return builder.toString();
    }}
