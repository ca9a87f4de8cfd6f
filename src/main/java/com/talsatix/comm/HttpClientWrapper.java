/*
 * Sends one HTTP request with the Apache HttpClient and keeps its outcome on the instance. Callers
 * set the URL (by constructor or subclass), the method, the body and the headers, call execute,
 * and then read the status code, reason phrase and body from the same object. execute first passes
 * a feature gate from FringConnectionManager. It then builds either a client with its own https
 * scheme or a default client after installing TlsSocketFactory, applies the timeouts, and sends a
 * GET, POST, DELETE or PUT. Transport failures are not thrown: they become the synthetic status
 * codes 1408, 1409 or 1410, with the exception message as the reason phrase.
 */
package com.talsatix.comm;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.communication.TlsSocketFactory;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientWrapper {
    /**
     * Stays null until the two-argument constructor or a subclass sets it; execute throws
     * IllegalArgumentException while it is null, but only after the feature gate has passed.
     */
    @Nullable
    protected URL url = null;
    private String requestBody;
    @Nullable
    private String method = null;
    /**
     * Protected so subclasses can read it between attempts; holds either the HTTP status or one of
     * the synthetic codes 1408, 1409 or 1410 set by execute.
     */
    protected int statusCode;
    /**
     * Set only when the response carries an entity, so a response without one leaves the value
     * from any earlier call on this instance.
     */
    private String responseBody;
	private String reasonPhrase;
    private HashMap<String, String> headers;
	/**
	 * Socket read timeout of 300000 ms, which is five minutes; the connect timeout is set
	 * separately to 3000 ms inside execute.
	 */
	private int timeoutMillis = 300000;
	/**
	 * While true, execute sends nothing unless the named feature is allowed.
	 */
	private boolean requireWifi = true;

	public HttpClientWrapper() {
	}

    public HttpClientWrapper(String microServer, String summaryPrefix) {
        try {
            url = new URL(microServer + File.separator + summaryPrefix);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("you must set url before calling execute " + e.getLocalizedMessage());
        }
    }

    public final String getResponseBody() {
        return responseBody;
    }

    public final int getStatusCode() {
        return statusCode;
    }
    
    public final String getReasonPhrase() {
		return reasonPhrase;
	}

	public final void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

	/**
	 * Executes the request, checking the wifi-only feature that applies to
	 * the current registration state.
	 * 
	 * @throws IllegalArgumentException
	 */
	public final void executeWifiChecked() throws IllegalArgumentException {
		// The key is chosen by the USER_VALIDATED start preference, which reads as false when
		// absent, so a user with no stored flag is checked against the on-registration wifi
		// feature.
		String featureName;
		SharedPreferences passCheck = KandyApplication.getInstance()
				.getStartPreferences();
		boolean isUserValidated = passCheck.getBoolean("USER_VALIDATED", false);
		if (isUserValidated) {
			featureName = "featureEnable_wifiOnly";
		} else {
			featureName = "featureEnable_wifiOnlyOnRegistration";
		}

		// Passes false, so this path always uses the default client after installing
		// TlsSocketFactory.
		execute(false, featureName);
	}

	public void execute(boolean isUseFwdKey, String featureName)
			throws IllegalArgumentException {
		// On refusal the method returns quietly, so statusCode, reasonPhrase and responseBody keep
		// their earlier values, which are 0 and null on a new instance.
		if (requireWifi && !FringConnectionManager.isFeatureAllowed(featureName)) {
			LogManager.logger.debug("HttpClientWrapper:execute wifi is not activated and valid ! returning");
			return;
		}
			LogManager.logger.debug("HttpClientWrapper::Execute " + url);
        if (url == null) {
            throw new IllegalArgumentException("you must set url before calling execute");
        }

        DefaultHttpClient httpclient;
        // true builds a client with a custom https scheme from createTrustAllClient; false
        // installs TlsSocketFactory as the default and uses a plain client.
        if (isUseFwdKey) {
            httpclient = createTrustAllClient();
        } else {
            TlsSocketFactory.installAsDefault();
            httpclient = new DefaultHttpClient();
        }

		// The new params replace the client's own, so only these two timeouts apply: 3 s to
		// connect and timeoutMillis to wait for data.
		HttpParams httpParameters = new BasicHttpParams();
		// Set timeout to avoid the request being stuck forever
		int timeoutConnection = 3000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);
		// Set HTTP parameters for the DefaultHttpClient
		httpclient.setParams(httpParameters);
        HttpRequestBase httpUriRequest;
        // A null method means GET and the match ignores case, so "post" works; a body is attached
        // only for POST and PUT, only when non-empty, and encoded as UTF-8.
        if ((method == null) || (method.equalsIgnoreCase("GET"))) {
            httpUriRequest = new HttpGet(url.toString());
        } else if (method.equalsIgnoreCase("POST")) {
            httpUriRequest = new HttpPost(url.toString());
            if (requestBody != null && requestBody.length() > 0) {
                ((HttpPost) httpUriRequest).setEntity(new StringEntity(requestBody, "UTF-8"));
                LogManager.logger.debug("HttpClientWrapper::execute  body= " + requestBody);
            }
		} else if (method.equalsIgnoreCase("DELETE")) {
			httpUriRequest = new HttpDelete(url.toString());
		}else if (method.equalsIgnoreCase("PUT")){
			httpUriRequest = new HttpPut(url.toString());
			if (requestBody != null && requestBody.length() > 0) {
				((HttpPut) httpUriRequest).setEntity(new StringEntity(requestBody, "UTF-8"));
			}
		}else {
			// Any other method, such as "PATCH", throws here before any network work.
			throw new IllegalArgumentException("HttpClientWrapper - currntly only support for GET and POST");
		}

		// Headers go out in HashMap order; each key appears once, because addHeader replaces an
		// earlier value for the same key.
		if (headers != null) {
			for (String key : headers.keySet()) {
				httpUriRequest.addHeader(key, headers.get(key));
			}
		}

		HttpResponse locationAddressResponse;

		try {
			// Any response, including 4xx and 5xx, is stored as is; only exceptions reach the
			// catch blocks below.
			locationAddressResponse = httpclient.execute(httpUriRequest);
			HttpEntity entity = locationAddressResponse.getEntity();

            statusCode = locationAddressResponse.getStatusLine().getStatusCode();
            reasonPhrase = locationAddressResponse.getStatusLine().getReasonPhrase();
            LogManager.logger.debug("HttpClientWrapper::execute mResponseCode=" + statusCode + ", mResponseReason=" + reasonPhrase);

            if (entity != null) {
                responseBody = readStream(entity.getContent());
                LogManager.logger.debug("HttpClientWrapper::convertStreamToString= " + responseBody);
            }
        } catch (SSLPeerUnverifiedException e1) {
            // This catch must stay ahead of the IOException catch, because
            // SSLPeerUnverifiedException is its subclass; it maps to 1410.
            LogManager.logger.warn("HttpClientWrapper::execute SSLPeerUnverifiedException=" + e1);
            statusCode = 1410;
            reasonPhrase = e1.getLocalizedMessage();
        } catch (ClientProtocolException e) {
            // ClientProtocolException is also an IOException, so it too must come before that
            // catch; it maps to 1409.
            LogManager.logger.debug("HttpClientWrapper::execute ClientProtocolException=" + e);
            statusCode = 1409;
            reasonPhrase = e.getLocalizedMessage();
            e.printStackTrace();
        } catch (IOException e) {
            LogManager.logger.debug("HttpClientWrapper::execute IOException=" + e);
            statusCode = 1408;
            reasonPhrase = e.getLocalizedMessage();
            e.printStackTrace();
        } catch (IllegalStateException ex) {
            // This also catches the IllegalStateException that readStream throws on a read
            // failure; by then statusCode already holds the HTTP status, which is overwritten with
            // 1408.
            LogManager.logger.debug("HttpClientWrapper::execute IllegalStateException=" + ex);
            statusCode = 1408;
            reasonPhrase = ex.getLocalizedMessage();
            ex.printStackTrace();
        }
    }

    /**
     * Builds its sockets from a delegate whose trust managers come from the platform default store
     * (TrustManagerFactory.init with a null KeyStore), and checks the host name on layered
     * sockets.
     */
    public final class TrustAllSocketFactory extends SSLSocketFactory {
        javax.net.ssl.SSLSocketFactory delegateFactory;

        {
            // This instance initializer runs after super(truststore), and its checked exceptions
            // must be declared by the constructor.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            delegateFactory = TlsSocketFactory.createSslSocketFactory("TLS", trustManagers);
        }

        public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
        }

        @Override
        public final Socket createSocket(Socket arg0, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an existing socket through the delegate, then verifies the host name; verify
            // throws an IOException on a mismatch, so the socket is not returned.
            SSLSocket sslSocket = (SSLSocket) delegateFactory.createSocket(arg0, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public final Socket createSocket() throws IOException {
            // An unconnected socket comes straight from the delegate, with no host name check at
            // this point.
            return delegateFactory.createSocket();
        }
    }

    @NonNull
    private DefaultHttpClient createTrustAllClient() {

        X509HostnameVerifier tempVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        DefaultHttpClient client = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            socketFactory = new TrustAllSocketFactory(trustStore);
            socketFactory.setHostnameVerifier(tempVerifier);
            registry.register(new Scheme("https", socketFactory, url.getPort() != -1 ? url.getPort() : url.getDefaultPort()));
        } catch (Exception e) {
            LogManager.logger.error("HttpClientWrapper::getDefaultHttpClientIgnoreCertificate Exception:" + e);
        }
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        return httpClient;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public final void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(key, value);
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". Decodes
     * with the platform default charset and closes both the reader and the stream whatever
     * happens.
     */
    private static String readStream(@NonNull InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown unchecked so that execute's IllegalStateException handler turns it into
            // status 1408.
            throw new IllegalStateException(e);
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
