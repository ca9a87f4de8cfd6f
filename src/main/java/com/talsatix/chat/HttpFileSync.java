/*
 * Transfers chat media over HTTP. upload posts a file along with a JSON parameter string built
 * from the item and the app's account data, then parses the JSON reply into a FileSyncResult
 * holding the content key and an optional thumbnail key. download requests a key from a content
 * server URL and streams the response body into a local file. Both methods record their calling
 * thread in downloadThread, so a cancel call from another thread interrupts whichever transfer
 * started last. Every failure except a connect timeout reaches the caller as a FileSyncException.
 */
package com.talsatix.chat;

import android.os.Build;
import android.support.annotation.NonNull;

import com.talsatix.Constants;
import com.talsatix.KandyAccess;
import com.talsatix.KandyApplication;
import com.talsatix.comm.MultipartUploader;
import com.talsatix.comm.ServerUrlPool;
import com.talsatix.log.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpFileSync extends FileSyncBase {

    /**
     * Set to the calling thread by both upload and download, and read by cancel; it stays null
     * until one of them runs.
     */
    Thread downloadThread;

    @Override
    @NonNull
    public FileSyncResult upload(@NonNull ChatMessageItem item, File file) throws FileSyncException, ConnectTimeoutException {

        try {

            // Recorded before the request starts, so cancel can interrupt this call while
            // MultipartUploader is running.
            downloadThread = Thread.currentThread();

            HttpResponse response = MultipartUploader.upload(file, buildUploadParams(item));

            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity resEntity = response.getEntity();

            // Only an exact 200 that has a body counts as success; any other status, including
            // other 2xx codes, throws.
            if ((statusCode == 200) && (resEntity != null)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                JSONObject jsonToken = new JSONObject(builder.toString());
                // The reply key is spelled tumbnailKey, and the thumbnail key is null when it is
                // absent. A missing contentKey throws JSONException, which the generic catch wraps
                // into a FileSyncException.
                String thumbnailKey = jsonToken.has("tumbnailKey") ? jsonToken.getString("tumbnailKey") : null;
                return new FileSyncResult(jsonToken.getString("contentKey"), thumbnailKey);
            } else {
                LogManager.logger.info("HttpFileSync:upload failed to upload response code " + statusCode);
                throw new FileSyncException(new Exception("failed to upload"));
            }

        } catch (ConnectTimeoutException e) {

            LogManager.logger.error("HttpFileSync:download upload canceled ConnectTimeoutException");
            // Rethrown unwrapped so callers can tell a connect timeout apart from other failures.
            throw e;

        } catch (MalformedURLException e) {
            LogManager.logger.error("error: " + e.getMessage());
            throw new FileSyncException(e);

        } catch (InterruptedException e) {
            LogManager.logger.info("HttpFileSync:download upload canceled, thread has been interrupted");
            throw new FileSyncException(e);

        } catch (ArithmeticException e) {
            LogManager.logger.info("ArithmeticExceptionException : " + e);
            throw new FileSyncException(e);
        } catch (Exception e) {
            LogManager.logger.error("Upload file to server Exception : " + e.getMessage());
            throw new FileSyncException(e);
        }

    }

    /**
     * Builds the JSON string sent with the upload: account credentials, the item's uuid as key,
     * device id and model, app version, MIME type and a consumerCount of 1. If a put fails, the
     * stack trace is printed and the fields added so far are still returned.
     */
    private static String buildUploadParams(@NonNull ChatMessageItem item) {

        JSONObject jo = new JSONObject();

        try {

            jo.put("userID", KandyApplication.getInstance().getUsername());
            jo.put("password", KandyApplication.getInstance().getPassword());
            jo.put("key", item.uuid.toString());
            jo.put("deviceID", KandyAccess.getAccountId());
            jo.put("deviceType", android.os.Build.MODEL);
            jo.put("clientVersion", Constants.getFullVersion());
            jo.put("contentType", item.mimeType);
            jo.put("consumerCount", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void download(String key, @NonNull File file) throws FileSyncException {

        final String METHOD = "GET";

        downloadThread = Thread.currentThread();

        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection uc = null;

        try {

            String query = "key=" + key;

            // The key is appended as is, so key abc gives a URL ending in /Download?key=abc after
            // a base URL taken from the url_content_server pool.
            URL url = new URL(new ServerUrlPool("url_content_server").nextServer()
                    + "/Download?" + query);

            uc = (HttpURLConnection) url.openConnection();

            uc.setDoInput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod(METHOD);
            uc.setRequestProperty("Connection", "Keep-Alive");
            uc.connect();
            int serverResponseCode = uc.getResponseCode();

            LogManager.logger.info("HttpFileSync:download " + query + " serverResponseCode=" + serverResponseCode);

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                int fileLength = uc.getContentLength();
                LogManager.logger.info("HttpFileSync:download " + query + " fileLength=" + fileLength);
                is = uc.getInputStream();
                fos = new FileOutputStream(file);

                int b;
                byte[] buffer = new byte[4096];
                // The interrupt flag is checked after each read of up to 4096 bytes, so a cancel
                // is noticed at the next chunk boundary.
                while ((b = is.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        is.close();
                        throw new InterruptedException();
                    }
                    fos.write(buffer, 0, b);
                }
            } else {
                // A non-200 status becomes an IOException, which the generic catch wraps into a
                // FileSyncException.
                throw new IOException("failed to download, response code " + serverResponseCode);
            }

        } catch (InterruptedException e) {
            LogManager.logger.info("HttpFileSync:download download canceled, thread has been interrupted");
            throw new FileSyncException(e);

        } catch (Exception e) {
            throw new FileSyncException(e);

        } finally {
            // Close errors are ignored so that the connection is still disconnected afterwards.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // do nothing
            }
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    @Override
    public void cancel() throws FileSyncException, IOException {
        // Does nothing before any transfer has run; otherwise it interrupts the last recorded
        // thread.
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
    }

    /**
     * Keys returned by a successful upload, where thumbnailKey may be null. It is an inner class,
     * so each instance holds a reference to its HttpFileSync.
     */
    public final class FileSyncResult {
        public String contentKey;
        public String thumbnailKey;

        public FileSyncResult(String contentKey, String thumbnailKey) {
            this.contentKey = contentKey;
            this.thumbnailKey = thumbnailKey;
        }
    }

}
