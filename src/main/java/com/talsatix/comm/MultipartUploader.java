package com.talsatix.comm;

import android.support.annotation.NonNull;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *  Class responsible to upload files, aggregates the data parts to the body of a single http post
 */
public final class MultipartUploader {

    /**
     * Uploads the file together with the given data as a multipart POST to the content server.
     * @throws Exception
     */
    public static HttpResponse upload(@NonNull File f, String eTag) throws Exception {
        HttpParams params = new BasicHttpParams();
        // Set timeout to avoid the request being stuck forever
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 300000);
        HttpClient httpClient = new DefaultHttpClient(params);
        ServerUrlPool urlPool = new ServerUrlPool("url_content_server");
        HttpPost httppost = new HttpPost(urlPool.nextServer() + "/Upload");
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        long totalSize = f.length();
        // Add binary body
        FileBody fileBody = new FileBody(f);
        entityBuilder.addPart("file", fileBody);

        entityBuilder.addTextBody("data", eTag);
        HttpEntity entity = entityBuilder.build();
        CountingHttpEntity counting_body = new CountingHttpEntity(entity, totalSize);
        httppost.setEntity(counting_body);
        return httpClient.execute(httppost);
    }
}
