/*
 * Builds one OkHttp request from the URL, headers, method and either a JSON body or a multipart
 * file attachment, then runs it synchronously and keeps the outcome for the getters. The caller
 * sets the URL (through the two-string constructor or the protected field), then the method,
 * headers and body or attachment, then calls execute3, and only after that reads the status,
 * message, content length and either the body string or the live response stream. Multipart
 * uploads report progress through ProgressRequestBody.
 */
package com.ixroto.kandy.communication;

import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.message.file.ContentTypeResolver;
import com.ixroto.kandy.port.network.NetworkTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Wrapper around a single OkHttp request and the response it receives.
 */

public abstract class HttpClientWrapper {

    /**
     * Left null by the no-argument constructor; execute3 rejects a null URL, so a subclass or the
     * two-string constructor must set it first.
     */
    protected URL url = null;
    protected int statusCode;

    /**
     * Created lazily by addHeader; a repeated key overwrites the earlier value, so each header
     * name is sent once.
     */
    private HashMap<String, String> headers;

    /**
     * Null means GET in execute3, but isStreamableResponse only streams when the method was set
     * explicitly to GET.
     */
    private String method = null;
    private String statusMessage;
    /**
     * Filled only for a 200 response that is not streamed; otherwise it is not read.
     */
    private String responseBody;
    private String requestBody;

    /**
     * Open body stream handed to the caller, who then owns it and must close it, because execute3
     * skips closing the body in this case.
     */
    private InputStream responseStream;
    /**
     * OkHttp reports -1 here when the response does not state its length.
     */
    private long contentLength;
    private boolean bodyEnabled = true;
    private boolean streamed = false;

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream; charset=utf-8");

    private MultipartAttachment attachment = null;


    /**
     * Blocks the calling thread until the response arrives; a network failure propagates as
     * IOException before any result field is updated.
     */
    public final void execute3(OkHttpClient okHttpClient) throws IllegalArgumentException, IOException {
        if (url == null) {
            throw new IllegalArgumentException("you must set url before calling execute");
        }

        Request.Builder builder = new Request.Builder();

        if (headers != null) {
            for (String key : headers.keySet()) {
                builder = builder.header(key, headers.get(key));
            }
        }

        builder = builder.url(this.url);
        // A null method falls through to the plain GET branch at the end.
        if (method != null && !method.equalsIgnoreCase(NetworkTypes.HttpMethod.GET.toString())) {
            if (method.equalsIgnoreCase(NetworkTypes.HttpMethod.POST.toString()) || method.equalsIgnoreCase(NetworkTypes.HttpMethod.PATCH.toString())) {
                // An attachment takes precedence, so any request body set alongside it is not sent
                // on POST or PATCH.
                if (attachment != null) {
                    //Multipart form with the attached file, its MIME type taken from the file extension
                    // (none when the extension is unknown, or unreadable as in "Ann Lee.vcf")
                    String fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(attachment.getFile().getAbsolutePath()));
                    // The form carries two parts: a name and value taken from the attachment's
                    // content type, then the file itself under the part name "file".
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(attachment.getContentType().getName(), attachment.getContentType().getValue())
                            .addFormDataPart("file", attachment.getFile().getName(),
                                    RequestBody.create(fileMimeType != null ? MediaType.parse(fileMimeType) : null, attachment.getFile()))
                            .build();
                    builder = postOrPatch(builder, new ProgressRequestBody(formBody, attachment.listener));
                } else if (requestBody != null && requestBody.length() > 0) {
                    builder = postOrPatch(builder, RequestBody.create(JSON, requestBody));
                } else {
                    // OkHttp refuses POST, PATCH and PUT without a body, so an empty JSON body is
                    // sent when none is set.
                    builder = postOrPatch(builder, RequestBody.create(JSON, new byte[0]));
                }
            } else if (method.equalsIgnoreCase(NetworkTypes.HttpMethod.PUT.toString())) {
                if (requestBody != null && requestBody.length() > 0) {
                    builder = builder.put(RequestBody.create(JSON, requestBody));
                } else {
                    builder = builder.put(RequestBody.create(JSON, new byte[0]));
                }
            } else if (method.equalsIgnoreCase(NetworkTypes.HttpMethod.DELETE.toString())) {
                // DELETE sends no body, even when a request body or attachment is set.
                builder = builder.delete();
            } else {
                // Any other method, for example HEAD, ends here before a request is made.
                throw new IllegalArgumentException("HttpClientWrapper - currently only support for GET and POST");
            }
        } else {
            builder = builder.get();
        }

        final Request fRequest = builder.build();
        Response response;

        response = okHttpClient.newCall(fRequest).execute();
        // Becomes true only when the body stream is given to the caller, so the finally block must
        // not close it.
        boolean keepBodyOpen = false;
        try {
            statusCode = response.code();
            statusMessage = response.message();
            contentLength = response.body().contentLength();

            // A status such as 201 or 204 leaves the body unread; it is still closed in the
            // finally block.
            if (statusCode==200) {
                if (isStreamableResponse(response.body().contentType())) {
                    responseStream = response.body().byteStream();
                    streamed = true;
                    keepBodyOpen = true;
                } else {
                    // Reads the whole body into memory and closes it.
                    responseBody = response.body().string();
                }
            }
        }
        catch (Exception e){
            KandyLog.logError("KandyHttpClientWrapper", "execute: Exception: " + e.getLocalizedMessage());
            // If reading the body fails, the status and message of the received response are still
            // kept.
            statusCode = response.code();
            statusMessage = response.message();
        }
        finally {
            if (!keepBodyOpen) {
                response.body().close();
            }
        }
    }

    /**
     * Only called after execute3 has checked that the method is non-null and is POST or PATCH.
     */
    private Request.Builder postOrPatch(Request.Builder builder, RequestBody body) {
        if (method.equalsIgnoreCase(NetworkTypes.HttpMethod.PATCH.toString())) {
            return builder.patch(body);
        }
        return builder.post(body);
    }

    /**
     * True only for an explicit GET to a URL containing KandyCloudStorage.FILE_URL whose content
     * type maps to one of the six listed kinds; every other response is read as a string.
     */
    private boolean isStreamableResponse(MediaType contentType) {
        boolean isUrlCorrect = false;
        if (this.url != null && this.url.toString().contains(KandyCloudStorage.FILE_URL)) {
            isUrlCorrect = true;
        }

        boolean isGet = false;
        if (this.method != null && this.method.equalsIgnoreCase("GET"))
            isGet=true;

        ContentType eContentType = null;
        if(isUrlCorrect && isGet && contentType != null) {
            try {
                // A bare name such as "image" matches IMAGE directly; a full MIME type such as
                // "image/png" cannot match an enum name, so it goes to ContentTypeResolver.
                eContentType = ContentType.valueOf(contentType.toString().toUpperCase(Locale.ENGLISH));
            }
            catch (IllegalArgumentException e) {
                eContentType = ContentTypeResolver.getMediaType(contentType.toString());
            }
            if (eContentType == ContentType.IMAGE || eContentType == ContentType.VIDEO || eContentType == ContentType.AUDIO || eContentType == ContentType.CONTACT || eContentType == ContentType.FILE || eContentType == ContentType.TEXT) {
                return true;
            }
        }

        return false;
    }

    public HttpClientWrapper() {
    }

    public HttpClientWrapper(String url, String fullURL) {
        try {
            this.url = new URL(url + File.separator + fullURL);
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException("you must set url before calling execute " + e.getLocalizedMessage());

        }

    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final String getResponseBody() {
        return responseBody;

    }

    public final void setAttachment(MultipartAttachment attachment){
        this.attachment = attachment;
    }

    /**
     * Stored as the enum's text and later compared without regard to case.
     */
    public final void setMethod(NetworkTypes.HttpMethod method) {
        this.method = method.toString();
    }

    public final void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public final void addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        headers.put(key, value);
    }

    /**
     * Null unless isStreamed returns true after execute3.
     */
    public final InputStream getResponseStream() {
        return responseStream;
    }

    public final long getContentLength() {
        return contentLength;
    }

    public final boolean isStreamed() {
        return streamed;
    }
}
