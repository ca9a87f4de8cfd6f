/*
 * Singleton that moves media message files to and from the cloud content service over asynchronous
 * HTTP, and reports the results through the caller's callback. Each entry point checks its input
 * in a fixed order, reports the first failure with a numeric code and returns. It then builds
 * query parameters holding the user access token, content_type and content_uuid, and passes them
 * with a response handler to HttpRequestHelper. For file transfers the handlers update the message
 * state before forwarding to the caller's callback, which may be null. The message UUID is the
 * request id, so HttpRequestMasterExecutor can refuse a second transfer of a message still in
 * flight.
 */
package com.ixroto.kandy.cloud.storage;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.chats.UploadStatus;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.NetworkType;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.chat.service.ChatCoreService;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.HttpRequestMasterExecutor;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.message.file.ProgressTracker;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.response.FileResponseHandler;
import com.ixroto.kandy.response.ObjectResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.network.Reachability;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public final class KandyCloudStorage implements CloudStorageApi {

    /**
     * *********************************************
     * Constants
     * **********************************************
     */

    private static final String TAG_CLASS_NAME = "KandyCloudStorageService";

    /**
     * Paths are appended to KandyGlobalSettings' apiBaseUrl and prefixed with the SDK version; the
     * upload path and the file download path are the same string, and the kind of request comes
     * from the HttpRequestHelper method used.
     */
    public static final String FILE_URL =
            SdkConfig.sdkVersion + "/devices/content";
    private static final String THUMBNAIL_URL =
            SdkConfig.sdkVersion + "/devices/content/thumbnail";
    private static final String UPLOAD_URL =
            SdkConfig.sdkVersion + "/devices/content";


    /**
     * *********************************************
     * Members
     * **********************************************
     */

    private static KandyCloudStorage instance;

    /**
     * ********************************************
     * Constructor
     * *********************************************
     */

    private KandyCloudStorage() {
        KandyLog.logDebug(TAG_CLASS_NAME, "initialize " + TAG_CLASS_NAME);
    }

    /**
     * Lazily creates the single instance; synchronized so that two threads making the first call
     * at once cannot each create one.
     */
    public static synchronized KandyCloudStorage getInstance() {
        if (instance == null) {
            instance = new KandyCloudStorage();
        }
        return instance;
    }

    /**
     * ***********************************************
     * Public Methods
     * ***********************************************
     */
    public void uploadFile(final FileMessage fileMessage, final MessageCallback callback) {
        // Checks run in this order: null message (60001), size limit (602), missing file uri or
        // path (60001), already pending (10003); each reports once through the callback, if one is
        // given, and stops.
        if (null == fileMessage) {
            if (null != callback) {
                callback.handleEvent(60001, "Invalid argument");
            }
            return;
        }

        // Every FileMessage passed here must be a MediaMessage, otherwise this cast throws
        // ClassCastException before any callback is called.
        final MediaMessage message = (MediaMessage) fileMessage;
        if (message.exceedsSizeLimit()) {
            if (null != callback) {
                callback.handleEvent(602, "Media max size exceeded");
            }
            return;
        }

        // The file is later opened with new File(uri.getPath()), so the uri must carry a local
        // file path; a uri without a path is rejected here instead of failing inside the upload.
        if (message.getUri()==null || message.getUri().getPath()==null)
        {
            if (null != callback) {
                callback.handleEvent(60001, "Invalid argument");
            }
            return;
        }

        UUID requestId = message.getUuid();
        // The message UUID is the request id, so a second call for a message whose transfer is
        // still pending gets 10003 and no new request is sent.
        if (HttpRequestMasterExecutor.getInstance().isPending(requestId)) {

            // The message already uploading, return
            if (null != callback) {
                callback.handleEvent(10003, "The message already uploading");
            }

            KandyLog.logDebug(TAG_CLASS_NAME, "downloadKandyFile: isAlreadyDownloading(): " +
                    requestId.toString());

            return;
        }

        // content_uuid is the same UUID used as the request id, so the server-side content id and
        // the pending-request key are one value.
        UUID filekUuid = message.getUuid();
        String contentType = message.getContentType().name();

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        KandyCore.getInstance();
        QueryParams params = HttpQueryBuilder.withKey(accessToken);

        if (contentType != null) {
            params.put("content_type", contentType.toLowerCase(Locale.US));
        }

        params.put("content_uuid", filekUuid.toString());

        // The wrapper records the outcome on the message before forwarding it: success marks the
        // upload completed, any error marks it failed, and progress updates are stored as the
        // message metadata.
        ObjectResponseHandler responseLismntr = new ObjectResponseHandler(new MessageCallback() {

            @Override
            public void onResult() {

                // The state is set before the caller's callback runs, so code inside that callback
                // already sees the new state.
                message.getState().setState(UploadStatus.COMLETED);

                if (callback != null) {
                    callback.onResult();
                }

            }

            @Override
            public void handleEvent(int errorCode, String description) {

                message.getState().setState(UploadStatus.FAILED);

                if (callback != null) {
                    callback.handleEvent(errorCode, description);
                }

            }

            @Override
            public void onMessage(MessageStatusInfo statusInfo) {

                // Progress updates must be ProgressTracker instances; any other MessageStatusInfo
                // makes this cast throw.
                message.setMetadata((ProgressTracker)statusInfo);

                if (callback != null) {
                    callback.onMessage(statusInfo);
                }

            }
        });

        // The upload is registered under requestId, which is the key isPending checks on the next
        // call for this message.
        HttpRequestHelper.uploadAsync(requestId,
                KandyGlobalSettings.getInstance().apiBaseUrl, UPLOAD_URL, params, new File(message.getUri().getPath()), responseLismntr);

    }


    /**
     * Downloads the message's file into the location of its own uri. Order: null check (60001),
     * download policy and storage permission (10002, skipped when skipPolicyCheck is true),
     * already pending (10003), then the request.
     */
    @Override
    public void downloadFile(final FileMessage fileMessage, boolean skipPolicyCheck, final UriCallback callback) {

        if (null == fileMessage) {
            final String errorDesc = "Invalid argument: IKandyFileItem parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "downloadKandyFile: 60001 " + errorDesc);

            if (null != callback) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }


        if (!skipPolicyCheck) {

            // download starts false, so any policy value that the switch does not handle also
            // refuses the download.
            boolean download = false;
            NetworkType p = ChatCoreService.getInstance().getSender().getNetwork();
            NetworkType networkType = Reachability.getInstance().getNetworkType();
            // The sender's setting p says which networks allow downloads and is matched against
            // the current network. Example: p is WIFI and the device is on MOBILE, so download
            // stays false and the caller gets 10002. ALL accepts MOBILE or WIFI, but no other
            // network type.
            switch (p) {
                case ALL:
                    if (networkType == NetworkType.MOBILE || networkType == NetworkType.WIFI) {
                        download = true;
                    }
                    break;
                case MOBILE:
                    if (networkType == NetworkType.MOBILE) {
                        download = true;
                    }
                    break;
                case WIFI:
                    if (networkType == NetworkType.WIFI) {
                        download = true;
                    }
                    break;
            }
            // From Android 6.0 on, the download also needs the storage write permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This check only runs when the policy already allowed the download, and it turns
                // the download off if write permission is missing; the caller gets the same 10002
                // code in both cases.
                if (download && Kandy.getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    download = false;
                }
            }

            if (!download) {

                if (null != callback) {
                    callback.handleEvent(10002,
                            "Failed to downlaod media with error: Your download policy isn't allow. see KandyChatSettings.java for more details ");
                }
                return;
            }

        }

        // The pending check uses the same UUID key as uploadFile, so a download is refused with
        // 10003 while an upload of the same message is still pending.
        UUID requestId = ((MediaMessage) fileMessage).getUuid();
        if (HttpRequestMasterExecutor.getInstance().isPending(requestId)) {

            // The message already downloading, return
            if (null != callback) {
                callback.handleEvent(10003, "The message already downloading");
            }

            KandyLog.logDebug(TAG_CLASS_NAME, "downloadKandyFile: isAlreadyDownloading(): " +
                    requestId.toString());

            return;
        }

        // The response is written to the file behind the message's own uri; the parent directories
        // are created before the request so that the handler can write there.
        Uri targetUri = fileMessage.getUri();
        File targetFile = FileSystem.getInstance().getFileFromUri(targetUri);
        FileSystem.getInstance().makeParentDirs(targetFile);

        // content_uuid here is the message UUID, the same value as requestId.
        QueryParams params = buildContentQuery(requestId, fileMessage.getContentType());

        KandyLog.logInfo(TAG_CLASS_NAME,
                "downloadKandyFile() - requestId: " + requestId);

        FileResponseHandler responseLisntr = new FileResponseHandler(new UriCallback() {
            @Override
            public void onUri(Uri uri) {
                if (callback != null) {
                    callback.onUri(uri);
                }
            }

            @Override
            public void handleEvent(int errorCode, String description) {
                if (callback != null) {
                    callback.handleEvent(errorCode, description);
                }
            }

            @Override
            public void onMessage(MessageStatusInfo statusInfo) {

                // Each status update is copied onto the message state before the caller sees it.
                fileMessage.getState().setState(statusInfo.getStatus());

                if (callback != null) {
                    callback.onMessage(statusInfo);
                }
            }
        }, targetFile);

        HttpRequestHelper.downloadAsync(requestId,
                KandyGlobalSettings.getInstance().apiBaseUrl, FILE_URL, params, responseLisntr);
    }

    /**
     * This overload does no policy or permission check. Unlike the overload above, it sends the
     * message's file id string as content_uuid, while the pending check and the request id still
     * use the UUID.
     */
    @Override
    public void downloadFile(final FileMessage fileMessage, final UriCallback callback) {

        if (null == fileMessage) {
            final String errorDesc = "Invalid argument: IKandyFileItem parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "downloadKandyFile: 60001 " + errorDesc);

            if (null != callback) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }


        UUID requestId = ((MediaMessage) fileMessage).getUuid();
        if (HttpRequestMasterExecutor.getInstance().isPending(requestId)) {

            // The message already downloading, return
            if (null != callback) {
                callback.handleEvent(10003, "The message already downloading");
            }

            KandyLog.logDebug(TAG_CLASS_NAME, "downloadKandyFile: isAlreadyDownloading(): " +
                    requestId.toString());

            return;
        }

        Uri targetUri = fileMessage.getUri();
        File targetFile = FileSystem.getInstance().getFileFromUri(targetUri);
        FileSystem.getInstance().makeParentDirs(targetFile);

        String contentUuid = fileMessage.getFileId();
        ContentType type = fileMessage.getContentType();

        // Build params
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        KandyCore.getInstance();
        QueryParams params = HttpQueryBuilder.withKey(accessToken);

        // content_type is left out of the query when the message has no content type.
        if (type != null) {
            params.put("content_type", type.name().toLowerCase(Locale.US));
        }

        params.put("content_uuid", contentUuid);

        KandyLog.logInfo(TAG_CLASS_NAME,
                "downloadKandyFile() - content_uuid: " + contentUuid);

        FileResponseHandler responseLisntr = new FileResponseHandler(new UriCallback() {
            @Override
            public void onUri(final Uri uri) {
                if (callback != null) {

                    callback.onUri(uri);
                }
            }

            @Override
            public void handleEvent(int errorCode, String description) {

                if (callback != null) {
                    callback.handleEvent(errorCode, description);
                }
            }

            @Override
            public void onMessage(MessageStatusInfo statusInfo) {

                fileMessage.getState().setState(statusInfo.getStatus());

                if (callback != null) {
                    callback.onMessage(statusInfo);
                }
            }
        }, targetFile);

        HttpRequestHelper.downloadAsync(requestId,
                KandyGlobalSettings.getInstance().apiBaseUrl, FILE_URL, params, responseLisntr);
    }

    /**
     * Unlike the file downloads, this has no pending check and no request id, so repeated calls
     * each send a request; the caller's callback goes straight to the handler, and the message
     * state is not updated.
     */
    @Override
    public void downloadThumbnail(final FileMessage fileMessage, MediaSize mediaSize, final UriCallback callback) {

        if (null == fileMessage) {
            final String errorDesc = "Invalid argument: KandyMessage parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "downloadKandyFileThumbnail: 60001 " + errorDesc);

            if (null != callback) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }

        // Writes to the thumbnail uri or, when that is null, to the message's file uri, so without
        // a thumbnail uri the thumbnail is stored at the file's path.
        Uri targetUri = fileMessage.getThumbnailUri();

        if (targetUri == null)
            targetUri = fileMessage.getUri();

        File targetFile = FileSystem.getInstance().getFileFromUri(targetUri);
        FileSystem.getInstance().makeParentDirs(targetFile);

        UUID fileUuid = fileMessage.getUuid();
        ContentType type = fileMessage.getContentType();
        QueryParams params = buildContentQuery(fileUuid, type);
        // mediaSize must not be null, since its toString() value is sent as thumbnail_size.
        params.put("thumbnail_size", mediaSize.toString());
        KandyLog.logDebug(TAG_CLASS_NAME,
                "downloadKandyFileThumbnail() - content_uuid: " + fileUuid);

        final FileResponseHandler responseLisntr = new FileResponseHandler(callback, targetFile);

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, THUMBNAIL_URL, params, responseLisntr);
    }

    /**
     * A null record is reported here with 60001. A null body reaches the FileMessage overload's
     * null check and also gets 60001, while a body of another type throws ClassCastException at
     * the cast.
     */
    @Override
    public void downloadThumbnail(MessageRecord message, MediaSize mediaSize, UriCallback callback) {

        if (message ==null) {
            final String errorDesc = "Invalid argument: KandyMessage parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "downloadKandyFileThumbnail: 60001 " + errorDesc);

            if (null != callback) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }

        downloadThumbnail((FileMessage)message.getBody(), mediaSize, callback);
    }

    /**
     * The body is cast to MediaMessage, so a body that is not a media message throws; a null body
     * gets 60001 from the check in the delegated overload.
     */
    @Override
    public void uploadFile(MessageRecord message, MessageCallback callback) {

        if (message==null)
        {
            final String errorDesc = "Invalid argument: KandyMessage parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "uploadKandyFile: 60001 " + errorDesc);

            if (callback != null) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }

        uploadFile((MediaMessage)message.getBody(), callback);
    }

    /**
     * Unwraps the record and passes skipPolicyCheck through unchanged; a null body is reported
     * with 60001 by the delegated overload.
     */
    @Override
    public void downloadFile(MessageRecord message, boolean skipPolicyCheck, UriCallback callback) {

        if (message == null)
        {
            final String errorDesc = "Invalid argument: KandyMessage parameter is null";
            KandyLog.logWarn(TAG_CLASS_NAME, "downloadKandyFile: 60001 " + errorDesc);

            if (callback!=null) {
                callback.handleEvent(60001, errorDesc);
            }
            return;
        }

        downloadFile((FileMessage)message.getBody(), skipPolicyCheck, callback);
    }


    /**
     * *********************************************
     * Private Methods
     * **********************************************
     */

    private static QueryParams buildContentQuery(UUID fileUuid, ContentType type) {

        // Build params
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        KandyCore.getInstance();
        // Builds the common query: the user access token through withKey, then content_type and
        // content_uuid. fileUuid must not be null, since toString is called on it.
        QueryParams params = HttpQueryBuilder.withKey(accessToken);

        // Skipped when the type is null, and lower-cased with Locale.US, the same encoding as in
        // uploadFile.
        if (type != null) {
            params.put("content_type",
                    type.name().toLowerCase(Locale.US));
        }

        params.put("content_uuid", fileUuid.toString());

        return params;
    }
}
