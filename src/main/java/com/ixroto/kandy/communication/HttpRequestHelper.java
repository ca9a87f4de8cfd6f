/*
 * Runs the SDK's HTTP calls on background pools and turns each server reply into handler
 * callbacks. The public async methods queue a task on the master or low-priority pool, and each
 * task reaches executeRequest. executeRequest stamps the query and moves credentials into headers
 * or the query string. It builds an HttpRequest through buildRequest and runs it on one shared
 * OkHttpClient made lazily by getOkHttpClient. The HTTP status and the JSON status field decide
 * whether the handler's handleEvent or onSuccess runs and which session callback is told.
 * Downloads and uploads use the master pool's cancelable path under a caller UUID.
 */
package com.ixroto.kandy.communication;

import android.os.Build;
import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.session.ISession;
import com.ixroto.kandy.api.error.KandyIOException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.response.FileResponseHandler;
import com.ixroto.kandy.response.ObjectResponseHandler;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.network.NetworkTypes.HttpMethod;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of helper methods to handle all the different types
 * of server request.
 */
public final class HttpRequestHelper {

    /**
     * The credentials for request a server request
     */
    public static String credentialKeys[] = {"key", "api_key", "domain_api_secret", "user_api_key","user_api_secret", "domain_access_token", "user_access_token", "user_password"};

    /**
     * Built on the first request and reused by every later one; shutDownAsync replaces the pools
     * but leaves this client in place.
     */
    private static OkHttpClient client;

    private static final boolean certificatePinningEnabled;

    static {
        KandyCore.getInstance();
        // The pinning flag is read once, when the class loads, so changing that setting later has
        // no effect on clients built here.
        certificatePinningEnabled = KandyCore.getKandyApi().isCertificatePinningEnabled();
    }

    private static OkHttpClient getOkHttpClient() {
        // Lazy build: the first caller pays for the provider install and TLS setup.
        if (client == null) {

            try {
                // Asks Google Play services to update the platform security provider before any
                // socket is made; both failures are only logged, and the client is still built
                // with whatever provider the device has.
                ProviderInstaller.installIfNeeded(Kandy.getContext());
            } catch (GooglePlayServicesRepairableException e) {
                KandyLog.w("HttpRequestHelper", "getOkHttpClient GooglePlayServicesRepairableException error: " + e);
            } catch (GooglePlayServicesNotAvailableException e) {
                KandyLog.w("HttpRequestHelper", "getOkHttpClient GooglePlayServicesNotAvailableException error: " + e);
            }

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            KandyLog.d("HttpRequestHelper", "getOkHttpClient client need to initialize");

            // Old platforms do not enable TLS 1.2 by default
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // Any exception in this block is caught below and logged, leaving the builder with
                // OkHttp's own socket factory and connection specs.
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trusted
                    // certificates.
                    factory.init((KeyStore)null);

                    TrustManager[] trustManagers = factory.getTrustManagers();
                    // The builder needs exactly one X509TrustManager to pair with the socket
                    // factory; any other shape throws, and the catch below turns that into a log
                    // line.
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        throw new IllegalStateException("Unexpected default trust managers:"
                                + Arrays.toString(trustManagers));
                    }

                    X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                    final SSLContext c = SSLContext.getInstance("TLSv1.2");
                    c.init(null, new TrustManager[] { trustManager }, null);
                    // The trust manager is passed with the factory so OkHttp holds the one that
                    // matches this SSLContext.
                    clientBuilder.sslSocketFactory(new Tls12SocketFactory(c.getSocketFactory()), trustManager);

                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build();

                    // This list replaces OkHttp's default specs: a TLS 1.2-only modern spec first,
                    // then the compatible TLS spec, then plain-text connections for http URLs.
                    List<ConnectionSpec> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);

                    clientBuilder.connectionSpecs(specs);
                } catch (Exception e) {
                    KandyLog.w( "HttpRequestHelper", "setTls12SocketFactoryIfNeeded Error while setting TLS 1.2" + e);
                }
            }


                    // Only the pinning branch sets the 20 second connect, write and read timeouts;
                    // without pinning, the client keeps OkHttp's default timeouts. Both branches
                    // add LoggingInterceptor.
                    if(certificatePinningEnabled) {
                        // The configured base URL is only logged; the pinner matches hosts by the
                        // fixed wildcard patterns below, not by this value.
                        String certificatePinningHostname = KandyGlobalSettings.getInstance().apiBaseUrl;

                        KandyLog.d("HttpRequestHelper", "getOkHttpClient hostname: " + certificatePinningHostname);

                        // A host matching one of these patterns must present a chain containing
                        // the listed SHA-256 key hash, or the connection fails; hosts matching
                        // neither pattern are not pinned.
                        CertificatePinner pinner = new CertificatePinner.Builder()
                                .add("*.cloud.example", "sha256/wMAT2p2V72DtbL3IdotBi4Bb7Crm8iNG0ZANOhWEUzs=")
                                .add("*.cloud-cn.example", "sha256/KOz9SgsvMkinAFgF6fQCw9dPawBmUWHHpyPW9NNNGwc=")
                                .build();

                        KandyLog.d("HttpRequestHelper", "getOkHttpClient isCertificatePinningEnabled: " + certificatePinningEnabled);

                        client = clientBuilder.connectTimeout(20000, TimeUnit.MILLISECONDS)
                                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                                .readTimeout(20000, TimeUnit.MILLISECONDS)
                                .certificatePinner(pinner)
                                .addInterceptor(new LoggingInterceptor())
                                .build();

                    } else {
                        client = clientBuilder.addInterceptor(new LoggingInterceptor()).build();
                    }
                }
                return client;
            }

    /**
     * Execute a POST,GET,PUT,DELETE request asynchronously .
     *
     * @param executorType the thread pool to use, see HttpRequestExecutor.ExecutorType.
     * @param method the HTTP method.
     * @param baseURL the request base URL.
     * @param resource the request resource, for example: "/messageStatus".
     * @param params the HTTP query parameters.
     * @param body request body JSON attachment.
     */
    public static final void executeAsync(int executorType, final HttpMethod method, final String baseURL, final String resource,
                                          final QueryParams params, final JSONObject body, final ResponseHandler handler) {

        // Only LOW_PRIORITY picks the low-priority pool; MASTER and any other int, such as 0, fall
        // back to the master pool.
        ExecutorService executor = null;

        if (executorType == HttpRequestExecutor.ExecutorType.LOW_PRIORITY){
            executor = HttpRequestLowPriorityExecutor.getInstance().getExecutorService();
        } else {
            executor = HttpRequestMasterExecutor.getInstance().getExecutorService();
        }

        // Each case queues the same call with its own method. A method with no case here, such as
        // PATCH, only logs a warning, and the handler is never called.
        switch (method) {
            case POST:
                // execute, not a cancelable submit, is used, so these tasks are not recorded under
                // any UUID.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        execute2(HttpMethod.POST, baseURL, resource, params, body, handler);
                    }
                });
                break;

            case DELETE:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        execute2(HttpMethod.DELETE, baseURL, resource, params, body, handler);
                    }
                });
                break;

            case PUT:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        execute2(HttpMethod.PUT, baseURL, resource, params, body, handler);
                    }
                });
                break;

            case GET:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        execute2(HttpMethod.GET, baseURL, resource, params, body, handler);
                    }
                });
                break;
            default:
                KandyLog.w("HttpRequestHelper", "executeAsync:  UnKnown method type");
                break;
        }
    }

    /**
     * close all active threads at the thread pool of executor service.
     *
     */
    public static final void shutDownAsync (){
        // Each pool is stopped with shutdownNow and its singleton replaced by a fresh one, so
        // async calls made afterwards run on new pools. Tasks still queued are dropped without
        // their handlers being called, and running ones are interrupted.
        KandyLog.d("HttpRequestHelper", "shutDownAsync: shutDown MasterExecutorService");
        HttpRequestMasterExecutor.shutDown();
        KandyLog.d("HttpRequestHelper", "shutDownAsync: shutDown LowPriorityExecutorService");
        HttpRequestLowPriorityExecutor.shutDown();
    }

    public static final void execute2(final HttpMethod method, final String baseURL, final String resource,
                                       final QueryParams params, final JSONObject body, ResponseHandler handler) {
        // Shared entry for the non-upload paths. It always passes a null file, so only uploadAsync
        // reaches executeRequest with an attachment.
        executeRequest(method, baseURL, resource, params, body, null, handler);
    }

    private static final HttpRequest buildRequest(HttpMethod method, String baseURL, String resource,
                                                  QueryParams queryParams, JSONObject body, File file, ResponseHandler responseHandler) {
        // resource here is already the full path with its query string, as built by
        // executeRequest.
        HttpRequest request = new HttpRequest(baseURL, resource);
        request.setMethod(method);


        // In header mode each credential present in the params becomes a header. For example,
        // user_api_key with value v gives the header KANDY-USER-API-KEY: v. queryParams still
        // holds the credentials here because executeRequest stripped only its copy.
        if(KandyGlobalSettings.getInstance().isSendKandyTokenInHeader()) {

            HashMap<String, String> values = new HashMap<>();

            for (String key : credentialKeys) {
                // getValue returns the first match, so a key put twice yields only its first value
                // as a header. Keys with no value are skipped below, and the HashMap leaves header
                // order unspecified.
                values.put(key, queryParams.getValue(key));
            }

            // Create headers filtered by credentialKeys
            for (String key : values.keySet()) {

                String val = values.get(key);

                if (val != null) {

                    key = "KANDY-" + key.toUpperCase(Locale.US).replaceAll("_", "-");

                    request.addHeader(key, val);

                    KandyLog.d("HttpRequestHelper",
                            "createHeader: The pair is added to header: Key: " + key);
                }
            }
        }


        // A JSON body also sets the accept and Content-Type headers; a null body leaves both
        // unset.
        if (body != null) {
            request.addHeader("accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.setRequestBody(body.toString());
        }

        // Uploads need an ObjectResponseHandler: the cast throws ClassCastException for any other
        // handler, and its getResult supplies the second MultipartAttachment argument.
        if (file != null)
            request.setAttachment(new MultipartAttachment(file, ((ObjectResponseHandler) responseHandler).getResult()));

        return request;
    }

    /**
     * Execute a request to the server.
     *
     * @param method   the HTTP method type.
     * @param baseURL  the request base URL.
     * @param resource the request resource, for example: "/messageSetNotification".
     * @param response the HTTP response handler.
     */
    private static final void executeRequest(final HttpMethod method, final String baseURL, final String resource,
                                             final QueryParams params, final JSONObject body, final File file,
                                             final ResponseHandler response) {

        // A missing or empty key parameter ends the call before any network use, with code 10510.
        // This check and the missing-URL check are the only places that tolerate a null handler;
        // later steps call it without a check.
        boolean success = params != null && !TextUtils.isEmpty(params.getValue("key"));

        if (!success) {
            KandyLog.e("HttpRequestHelper", "execute:  error:" + "invalid access token");
            if (response != null) {
                response.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // The puts below change the caller's params object, and put always appends. Passing the
        // same QueryParams twice therefore adds a second client_timestamp, while getValue keeps
        // reading the first.
        String did = KandyCore.getInstance().getStateManager().getUser().getDeviceId();

        //Add timestamp
        params.put("client_timestamp", System.currentTimeMillis() + "");

        // device_id is added only when the stored device id is non-empty.
        if (!TextUtils.isEmpty(did)) {
            params.put("device_id", did);
        }

        //Create a new clean params
        QueryParams cleanResource = new QueryParams();
        // The copy is a new list holding the same pairs, so stripping credentials from it leaves
        // params intact for the header step in buildRequest.
        cleanResource.addAll(params);

        String path;

        if (KandyGlobalSettings.getInstance().isSendKandyTokenInHeader()) {

            //Remove the credentials from the clean params
            for (String key : credentialKeys) {
                // remove drops only the first pair with that key, so a credential put twice would
                // leave one copy in the query string.
                String val = cleanResource.getValue(key);
                if (val != null) {
                    cleanResource.remove(key);
                }
            }

            // Example: with key=K and client_timestamp=T in header mode, the path becomes
            // resource?client_timestamp=T and K travels as the KANDY-KEY header.
            path = resource + "?" + cleanResource.toQueryString();

        } else {

            //Add complete params with credentials
            path = resource + "?" + params.toQueryString();
        }


        // A null baseURL is reported as 10501 without sending anything.
        if (baseURL == null || path == null) {
            KandyLog.e("HttpRequestHelper", "execute:  error:" + "failed to send request cause missing URL");
            if (response != null) {
                response.handleEvent(10501, "failed to send request cause missing URL");
            }
            return;
        }

        HttpRequest request = buildRequest(method, baseURL, path, params, body, file, response);

        try {
            // The status, message and body are read from the request once execute3 returns, all on
            // this pool thread.
            request.execute3(getOkHttpClient());

            int statusCode = request.getStatusCode();
            String statusMessage = request.getStatusMessage();
            String responseData = request.getResponseBody();

            if (statusCode == HttpURLConnection.HTTP_OK) {

                // A streamed 200 reply assumes a FileResponseHandler, as the cast shows; it
                // receives the raw stream and its length, and no JSON is parsed.
                if (request.isStreamed()) {
                    FileResponseHandler fileResponse = (FileResponseHandler) response;
                    fileResponse.parseStream(request.getResponseStream(), request.getContentLength());
                    return;

                } else if (responseData != null) {

                    // Starts at 10501, so a reply that is not JSON or has no status field is
                    // reported as 10501. If status parses as 0 and result is not an object, the
                    // exception is reported with status 0.
                    int responseStatus = 10501;
                    String responseReason = null;
                    JSONObject json;
                    JSONObject jsonResult = null;

                    try {
                        json = new JSONObject(responseData);
                        responseStatus = json.getInt("status");

                        // status 0 means success
                        if (responseStatus != 0) {

                            // For a non-zero status, the whole reply JSON string becomes the
                            // reason. Example: a reply with status 9023 calls onSessionInvalid
                            // with that string, then handleEvent(9023, string).
                            responseReason = json.toString();

                        } else if (json.has("result")) {
                            // A zero status without a result field leaves jsonResult null, so
                            // onSuccess receives null.
                            jsonResult = json.getJSONObject("result");
                        }
                    } catch (JSONException e) {
                        KandyLog.e("HttpRequestHelper", "execute:  " + e.getLocalizedMessage(), e);
                        response.handleEvent(responseStatus, " " + e.getLocalizedMessage());
                        return;
                    }

                    // The session callback is fetched from the core and cast to ISession on each
                    // use. It is told first, and the handler still gets the error afterwards.
                    if (responseStatus == 9023) {
                        ISession sessionCB = (ISession) KandyCore.getInstance().getComponents().getSessionCallback();
                        sessionCB.onSessionInvalid(responseReason);
                    }


                    if (responseReason != null) {
                        response.handleEvent(responseStatus, responseReason);
                    } else {
                        response.onSuccess(jsonResult);
                    }

                } else {
                    // responseData is always null in this branch, so the message ends in
                    // responseData:null.
                    String responseError = "empty json on response: " + statusCode + " responseData:" + responseData;
                    response.handleEvent(10501, responseError);
                }

            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN
                    || statusCode == 419) {

                // For 403 and 419, the session callback gets the body when there is one and
                // otherwise the status message; the handler always gets the status message.
                String responseError = responseData == null ? statusMessage : responseData;

                ISession sessionCB = (ISession) KandyCore.getInstance().getComponents().getSessionCallback();
                sessionCB.onAccessTokenExpired(responseError);
                response.handleEvent(statusCode, statusMessage);

            } else if (statusCode == 426) {

                // For 426, onUpdateRequired gets the body or an empty string before the handler
                // gets the status code and message.
                String responseError = responseData == null ? "" : responseData;

                ISession sessionCB = (ISession) KandyCore.getInstance().getComponents().getSessionCallback();
                sessionCB.onUpdateRequired(responseError);
                response.handleEvent(statusCode, statusMessage);

            } else if (statusCode == 6410) {

                // Status 6410 goes to onTooManyRequests with the status message, then to the
                // handler.
                ISession sessionCB = (ISession) KandyCore.getInstance().getComponents().getSessionCallback();
                sessionCB.onTooManyRequests(statusMessage);
                response.handleEvent(statusCode, statusMessage);

            } else {
                // For other statuses, a JSON body is parsed only as a check, and the handler still
                // gets the HTTP status and message, not the body. A non-JSON body, such as an HTML
                // error page, is reported as 10501 with the body in the reason.
                if (responseData != null) {
                    try {
                        new JSONObject(responseData);
                        response.handleEvent(statusCode, statusMessage);
                    } catch (JSONException e) {
                        String responseReason = "failed create json from response:" + statusCode + " responseData:" + responseData;
                        KandyLog.w("HttpRequestHelper", "execute:  " + e.getLocalizedMessage() + " responseReason:" + responseReason, e);
                        response.handleEvent(10501, responseReason);
                    }
                } else {
                    response.handleEvent(statusCode, statusMessage);
                }
            }
        } catch (IllegalArgumentException e) {
            // Each caught failure is reported as 10501, and only the text differs. Other runtime
            // exceptions are not caught and propagate out of the pool task.
            KandyLog.e("HttpRequestHelper", "execute: IllegalArgumentException: " + e.getLocalizedMessage(), e);
            String responseReason = "http execution failed " + e.getLocalizedMessage();
            response.handleEvent(10501, responseReason);
        } catch (KandyIOException e) {
            KandyLog.e("HttpRequestHelper", "execute: KandyTransferDataCanceledException: " + e.getLocalizedMessage(), e);
            String responseReason = "http execution failed " + e.getLocalizedMessage();
            response.handleEvent(10501, responseReason);
        } catch (IOException e) {
            KandyLog.e("HttpRequestHelper", "execute: IOException: " + e.getLocalizedMessage(), e);
            String responseError = e.getLocalizedMessage();
            response.handleEvent(10501, responseError);
        }
    }

    /**
     * Execute a GET request.
     *
     * @param baseURL  the request base URL.
     * @param resource the request resource, for example: "/messageSetNotification".
     * @param params   the HTTP query parameters.
     */
    public static final void getAsync(final String baseURL, final String resource,
                                      final QueryParams params, final ResponseHandler handler) {
        // Plain GET on the master pool; the task is not recorded for cancellation.
        HttpRequestMasterExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.GET, baseURL, resource, params, null, handler);
            }
        });
    }

    /**
     * Execute a POST request.
     *
     * @param baseURL  the request base URL.
     * @param resource the request resource, for example: "/messageStatus".
     * @param params   the HTTP query parameters.
     * @param body     request body JSON attachment.
     */
    public static final void postAsync(final String baseURL, final String resource,
                                       final QueryParams params, final JSONObject body, final ResponseHandler
                                               handler) {
        HttpRequestMasterExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.POST, baseURL, resource, params, body, handler);
            }
        });
    }

    /**
     * Execute a POST request without a body, which goes out as a GET.
     */
    public static final void postAsync(final String baseURL, final String resource,
                                       final QueryParams params, final ResponseHandler handler) {
        // Sends method POST with a null body, so buildRequest adds no JSON headers and no body.
        postAsync(baseURL, resource, params, null, handler);
    }

    /**
     * Execute a Download request.
     *
     * @param baseURL  the request base URL.
     * @param resource the request resource, for example: "/messageSetNotification".
     * @param params   the HTTP query parameters.
     */
    public static final void downloadAsync(final UUID uuid, final String baseURL, final String resource,
                                           final QueryParams params, final ResponseHandler handler) {

        KandyLog.d("HttpRequestHelper", "HttpRequestMasterExecutor.getInstance().download(): uuid: " + uuid);
        // Goes through the master pool's cancelable path, which records the task under uuid so
        // isPending can be asked about it.
        HttpRequestMasterExecutor.getInstance().cancelableExecute(uuid, new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.GET, baseURL, resource, params, null, handler);
            }
        });
    }

    /**
     * Execute a PUT request.
     *
     * @param baseURL  the request base URL.
     * @param resource the request resource, for example: "/messageStatus".
     * @param params   the HTTP query parameters.
     * @param body     request body JSON attachment.
     */
    public static final void putAsync(final String baseURL, final String resource,
                                      final QueryParams params, final JSONObject body,
                                      final ResponseHandler handler) {
        HttpRequestMasterExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.PUT, baseURL, resource, params, body, handler);
            }
        });
    }

    /**
     * Execute a POST FILE request.
     *
     * @param baseURL   the request base URL.
     * @param resource  the request resource, for example: "/messageStatus".
     * @param params    the HTTP query parameters.
     * @param attachment the file to send.
     */
    public static final void uploadAsync(final UUID uuid, final String baseURL, final String resource,
                                         final QueryParams params, final File attachment,
                                         final ResponseHandler response) {
        // Calls executeRequest directly, as the only path that passes a file. response must be an
        // ObjectResponseHandler because of buildRequest's cast.
        HttpRequestMasterExecutor.getInstance().cancelableExecute(uuid, new Runnable() {
            @Override
            public void run() {
                executeRequest(HttpMethod.POST, baseURL, resource, params, null, attachment, response);
            }
        });
    }

    /**
     * Execute DELETE request
     * @param baseURL the request base URL.
     * @param resource the request resource, for example: "/messageStatus".
     * @param params the HTTP query parameters.
     */
    public static final void deleteAsync(final String baseURL,
                                         final String resource, final QueryParams params,
                                         final ResponseHandler handler) {
        HttpRequestMasterExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.DELETE, baseURL, resource, params, null, handler);
            }
        });
    }

    /**
     * Execute PATCH request
     * @param baseURL the request base URL.
     * @param resource the request resource, for example: "/messageStatus".
     * @param params the HTTP query parameters.
     */
    public static final void patchAsync(final String baseURL, final String resource, final QueryParams params,
                                        final JSONObject body, final ResponseHandler handler) {
        // PATCH is reachable only through this method, since executeAsync has no PATCH case.
        HttpRequestMasterExecutor.getInstance().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                execute2(HttpMethod.PATCH, baseURL, resource, params, body, handler);
            }
        });
    }
}
