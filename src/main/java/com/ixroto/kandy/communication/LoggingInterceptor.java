package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.message.file.ContentTypeResolver;
import com.ixroto.kandy.port.network.NetworkTypes;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs every request and response at debug level. It leaves out bodies of cloud-storage requests,
 * multipart POST uploads and media downloads, so large or binary payloads are not buffered into
 * the log.
 */
public class LoggingInterceptor implements Interceptor
{

    private final static String TAG = "k";

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();

        //Request Object building
        Request requestCopy = request.newBuilder().build();

        // Bodies of cloud storage requests and multipart uploads are not logged
        boolean skipRequestBodyLogging = false;


        if (isKandyUrl(requestCopy.url())) {
            skipRequestBodyLogging = true;
        } else {
            String method = requestCopy.method();

            if ((method != null && method.equalsIgnoreCase(NetworkTypes.HttpMethod.POST.toString())) && requestCopy.body().contentType().type().equals("multipart")) {
                skipRequestBodyLogging = true;
            }
        }

        String bodyRequest = "";
        if (!skipRequestBodyLogging) {
            Buffer bufferedRequest = new Buffer();
            if (requestCopy.body() != null) {
                // Serialising the body into a buffer reads it once here, before the real send
                // writes it again.
                requestCopy.body().writeTo(bufferedRequest);
                bodyRequest = bufferedRequest.readUtf8();
            }
        }

        long t1 = System.nanoTime();
        // The wall-clock id only pairs the request and response log lines. Two requests in the
        // same millisecond share an id. nanoTime above measures the elapsed time.
        long requestUid = System.currentTimeMillis();
        KandyLog.logDebug(TAG, String.format("OkHttp Request sent: %d%n %s %s%n Headers: %s Body: %s%n", requestUid, request.method(), request.url(), request.headers(), bodyRequest));
        Response response = chain.proceed(request);

        String bodyResponse = "";

        boolean skipResponseBodyLogging = false;
        if (isMediaResponse(requestCopy.method(), requestCopy.url(), response.body().contentType())) {
            skipResponseBodyLogging = true;
        }

        if (!skipResponseBodyLogging) {
            // peekBody copies the body without consuming it, so the caller still reads it in full.
            // The whole copy is held in memory.
            bodyResponse = response.peekBody(Long.MAX_VALUE).string();
        }

        long t2 = System.nanoTime();

        // Nanoseconds to milliseconds, e.g. 12,500,000 ns prints 12.5ms. The figure includes the
        // time taken to peek the body.
        KandyLog.logDebug(TAG, String.format("OkHttp Response received for request: %d%n %s  %s%n Response: %.1fms Code: %s \n\r Body: %s", requestUid, request.method(), response.request().url(), (t2 - t1) / 1e6d, response.code(), bodyResponse));

        return response;
    }

    private static boolean isKandyUrl(HttpUrl url) {
        if (url != null && url.toString().contains(KandyCloudStorage.FILE_URL)) {
           return true;
        }
        return false;
    }


    /**
     * These are the same rules as HttpClientWrapper.isStreamableResponse.
     */
    private static boolean isMediaResponse(String method, HttpUrl url, MediaType contentType) {
        if (isKandyUrl(url)&& (method != null && method.equalsIgnoreCase(NetworkTypes.HttpMethod.GET.toString())) && contentType != null) {
            ContentType eContentType = null;
            try {
                eContentType = ContentType.valueOf(contentType.toString().toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                eContentType = ContentTypeResolver.getMediaType(contentType.toString());
            }
            if (eContentType == ContentType.IMAGE || eContentType == ContentType.VIDEO || eContentType == ContentType.AUDIO || eContentType == ContentType.CONTACT || eContentType == ContentType.FILE || eContentType == ContentType.TEXT) {
                return true;

            }
        }
        return false;
    }


}
