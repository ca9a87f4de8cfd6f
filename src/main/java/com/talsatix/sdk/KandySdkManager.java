package com.talsatix.sdk;

import android.Manifest;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.chats.MediaContent;
import com.ixroto.kandy.api.services.calls.VideoResolution;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.k;
import com.ixroto.kandy.api.services.events.m;
import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.mobile.api.utilities.Configuration;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.camera.CameraSizeHelper;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.report.PersistenceReportHandler;
import com.talsatix.util.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The {@link KandySdkManager} Class that manages the SDK.
 */

public class KandySdkManager {


    /**
     * KandyManager class name constant
     */
    private static final String TAG = "a";


    /**
     * Current instance of KandyManager - Singleton
     */
    @Nullable
    private static KandySdkManager instance = null;

    /**
     * resolutions.
     */
    private String[] resolutions = KandyApplication.getInstance().getAppContext().getResources().
            getStringArray(R.array.supported_video_resolutions);

    //==============================
    // Singleton & Public Initialization
    //==============================

    private KandySdkManager() {
        LogManager.logger.debug("Singelton:Singelton:  ");
    }

    /**
     * Main public accessing property to retrieve KandyManager instance.
     *
     * @return KandyManager - {@link KandySdkManager}
     */
    @Nullable
    public static synchronized KandySdkManager getInstance() {
        // Created lazily under the class lock, so concurrent callers share one instance.
        // Construction reads the resolution array from app resources, so KandyApplication must be
        // set up before the first call.
        if (instance == null) {
            instance = new KandySdkManager();
        }

        return instance;
    }


    /**
     * Reads the start preferences and applies them to the SDK. File-location callbacks and the
     * report handler are registered before the SDK is initialised with the key and secret. A key
     * or secret missing from preferences is passed on as null.
     */
    public final void initializeSdk() {

        SharedPreferences preferences = com.talsatix.KandyApplication.getInstance().getStartPreferences();

        // Reset before the first log line below so this run's logging starts fresh.
        LogManager.reset();

        LogManager.logger.debug("TortanorApplication:initializeKandySDK:  ");

        com.ixroto.kandy.api.d.LogSettings.a("exampleapp");

        KandySdk.getSettings().c(false);


        // Chooses the local file for a chat file transfer. The folder follows the media type. The
        // subfolder is SENT when the sender's id equals KandySdk.getSession().a().c(), THUMBNAILS for
        // thumbnails, and UNKNOWN otherwise.
        KandySdk.getServices().getChat().a().a(new com.ixroto.kandy.api.services.c.ChatMediaFileChooser() {
            @Override
            public final @Nullable
            File a(@Nullable UserAddress sender,
                   UserAddress recipient,
                   @NonNull MediaContent fileMessage,
                   boolean isThumbnail) {

                // Retrieve folder
                FileHelper.FolderType folder = FileHelper.mapMediaTypeToFolder(fileMessage.k());

                // Determine the sub folder based on sender/recipient
                FileHelper.SubFolderType subFolder = FileHelper.SubFolderType.UNKNOWN;
                if ((sender != null) &&
                        (sender.a() != null) &&
                        (sender.a().equals(KandySdk.getSession().a().c()))) {
                    subFolder = FileHelper.SubFolderType.SENT;
                }
                // Checked after the sender test, so a thumbnail always goes to THUMBNAILS, even
                // for a file this side sent.
                if (isThumbnail) {
                    subFolder = FileHelper.SubFolderType.THUMBNAILS;
                }


                // Retrieve file's name and extension
                String fileName = fileMessage.h().toString();
                final String fileExtension = FileHelper.getFileExtension(fileName, fileMessage.j());


                // Create media file
                File mediaFile = FileHelper.createMediaFileInFolder(
                        folder,
                        subFolder,
                        fileName,
                        fileExtension);

                return mediaFile;
            }

            // This overload always returns null.
            @Override
            public final File a() {
                return null;
            }
        });


        // Chooses the local file for a group file transfer. When the file's h() equals the group's
        // e().h(), it goes to GROUP_PROFILE instead of the media-type folder.
        KandySdk.getServices().getGroups().a().a(new com.ixroto.kandy.api.services.f.GroupMediaFileChooser() {
            @Override
            public final @Nullable
            File a(@Nullable GroupInfo group, @NonNull MediaContent fileMsg) {
                // Retrieve folder from media type of file
                FileHelper.FolderType folder = FileHelper.mapMediaTypeToFolder(fileMsg.k());

                // If the file is the group's profile image, use the group profile folder instead
                if ((group != null) &&
                        (group.e() != null) &&
                        (group.e().h() != null) &&
                        (fileMsg.h() != null) &&
                        (fileMsg.h().equals(group.e().h()))) {
                    folder = FileHelper.FolderType.GROUP_PROFILE;
                }

                // The sub folder is always unknown here
                FileHelper.SubFolderType subFolder = FileHelper.SubFolderType.UNKNOWN;

                // Create file name
                String fileName = fileMsg.h().toString();

                // Retrieve file's name and extension
                final String fileExtension = FileHelper.getFileExtension(fileName, fileMsg.j());


                // Creating and retrieving the file from path
                File mediaFile = FileHelper.createMediaFileInFolder(
                        folder,
                        subFolder,
                        fileName,
                        fileExtension);

                return mediaFile;
            }
        });


        KandySdk.setListener(PersistenceReportHandler.getInstance());

        String kandyDomainApiKey = preferences.getString("kandy_domain_api_key", null);
        String kandyDomainApiSecret = preferences.getString("kandy_domain_api_secret", null);
        String kandyHostUrl = preferences.getString("kandy_host_url", null);

        // Read here but passed to the SDK only after the host URL and header settings are applied.
        final boolean enableLoginWithoutPasswordFromServer =
                FeatureConfig.getBoolean2("feature_enable_kandy_login_without_password_from_server");
        KandySdk.initialize(KandyApplication.getInstance().getAppContext(), kandyDomainApiKey, kandyDomainApiSecret);

        String KANDY_DOMAIN_ACCESS_TOKEN = preferences.getString("kandy_domain_access_token", null); // in case no token
        // An empty or missing token leaves the session's token untouched.
        if (!TextUtils.isEmpty(KANDY_DOMAIN_ACCESS_TOKEN)) {
            LogManager.logger.debug("KandyManager:initializeKandySDK:  set in KandySession the DOMAIN_ACCESS_TOKEN");
            ((m) KandySdk.getSession().b()).c(KANDY_DOMAIN_ACCESS_TOKEN);
        }

        // The SDK host is overridden only when a URL is stored. Otherwise the SDK keeps its own.
        if (!TextUtils.isEmpty(kandyHostUrl)) {
            LogManager.logger.debug("TortanorApplication:initializeKandySDK:  hosrUrl: " + kandyHostUrl);
            KandySdk.getSettings().a(kandyHostUrl);
        }

        //enabling or disabling the use of credentials in the header
        final boolean enableLoginWithCredentialsInHeader =
                FeatureConfig.getBoolean2("feature_enable_use_credentials_in_header");
        KandySdk.getSettings().f(enableLoginWithCredentialsInHeader);

        KandySdk.getSettings().e();

        //enable Login without password by server
        KandySdk.getSettings().e(enableLoginWithoutPasswordFromServer);

        // Handles the login response. The user is stored in the session only when the response
        // carries one. Failures are only logged.
        com.ixroto.kandy.base.connect.ConnectResponseHandler listener = new com.ixroto.kandy.base.connect.ConnectResponseHandler(new com.ixroto.kandy.base.connect.ConnectResponse() {
            @Override
            public final void onConnected(@NonNull com.ixroto.kandy.settings2.SessionData responseData) {

                LogManager.logger.debug("TortanorApplication: initializeKandySDK: onLoginSucceeded: user: " + responseData.getService());

                if (responseData.getService() != null) {
                    ((com.ixroto.kandy.events.model.SessionContext) KandySdk.getSession()).setContext(responseData.getService());
                }
            }

            @Override
            public final void onConnectionResult() {
                LogManager.logger.debug("TortanorApplication: initializeKandySDK: onLoginSucceeded");
            }

            @Override
            public final void handleEvent(int responseCode, String error) {
                LogManager.logger.error("TortanorApplication: initializeKandySDK: onRequestFailed: responseCode: " + responseCode + "error: " + error);
            }

        });

        // The stored configuration is applied only when present. If the JSON is malformed, the
        // error is logged, neither the session nor the listener receives it, and the steps below
        // still run.
        String kandySDKdoaminConfiguration = preferences.getString("servre_configuration", null);

        try {
            if (!TextUtils.isEmpty(kandySDKdoaminConfiguration)) {
                LogManager.logger.debug("TortanorApplication:initializeKandySDK:  kandySDKdoaminConfiguration: " + kandySDKdoaminConfiguration);
                JSONObject serverConfiguration = new JSONObject(kandySDKdoaminConfiguration);

                KandySdk.getSession().a(serverConfiguration);
                listener.onSuccess(serverConfiguration);
            }

        }
        catch (JSONException e) {
            LogManager.logger.error("TortanorApplication:initializeKandySDK:  " + e.getLocalizedMessage());
        }

        // Pinning stays off unless the preference is explicitly true.
        boolean isCertificatePinningEnabled = preferences.getBoolean("featureEnable_CertificatePinning", false);
        LogManager.logger.debug("TortanorApplication:initializeKandySDK:  isCertificatePinningEnabled: " + isCertificatePinningEnabled);
        KandySdk.getSettings().b(isCertificatePinningEnabled);

        // Falls back to the SDK's current policy value, so without a stored value the same policy
        // is re-applied.
        com.ixroto.kandy.api.services.d.DownloadPolicy downloadPolicy = com.ixroto.kandy.api.services.d.DownloadPolicy.fromValue(preferences.getInt("auto_download", KandySdk.getServices().getChat().a().c().getValue()));

        LogManager.logger.debug("TortanorApplication:initializeKandySDK:  downloadPolicy:" + downloadPolicy);
        KandySdk.getServices().getChat().a().a(downloadPolicy);

        // Chat acknowledgements default to off when the preference is absent.
        KandySdk.getSettings().d(preferences.getBoolean("kandy_should_send_chat_ack", false));

        boolean featureDisableKandyUseWebSocket = preferences.getBoolean("feature_disable_kandy_use_web_socket", false);
        LogManager.logger.debug("TortanorApplication:initializeKandySDK:  feature_disable_kandy_use_web_socket: " + featureDisableKandyUseWebSocket);
        KandySdk.getSettings().a(featureDisableKandyUseWebSocket);


        // If have permission for camera then changing resolution default
        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            applyCurrentResolution();
        }


    }

    /**
     * Read what current resolution value is set  (according to default init values (see {@code getCurrentResolution}) and
     * call {@code applyResolution}
     */
    public final void applyCurrentResolution() {
        // Update the media manager to use the new resolution.
        KandySdkManager instance = getInstance();
        // For example, with no SDK resolution and nothing stored, this gives 1280x720.
        int[] currentResolution = instance.getCurrentResolution();
        int width = currentResolution[0];
        int height = currentResolution[1];
        applyResolution(width, height);
    }

    /**
     * configure the wanted resolution to video feature.
     */
    @SuppressWarnings("deprecation")
    private void applyResolution(final int width, final int height) {
        // The size arrives asynchronously. Only then are the front camera default and the video
        // resolution written, each skipped when the configuration is null. Errors are only logged.
        CameraSizeHelper.createCustomSize(width, height, new CameraSizeHelper.SizeListener() {
            @Override
            public final void onSizeReady(@NonNull Camera.Size size) {
                LogManager.logger.debug("KandyManager:onSuccess: height X width: (" + size.height + "X" + size.width + ")");

                KandySdk.getServices().getCalls().b();

                k cameraFacing = k.FACING_FRONT;

                Configuration configuration = Configuration.getInstance();
                if (null != configuration) {
                    configuration.setDefaultCameraMode(cameraFacing.toValue());
                }
                com.ixroto.mobile.api.utilities.Configuration config = Configuration.getInstance();
                if (config != null) {
                    config.setVideoResolution(size);
                }

            }

            @Override
            public final void onError(String error) {
                LogManager.logger.error("KandyManager:onFailed: error: " + error);
            }
        });

    }

    /**
     * change and set as default Send resolution in calls with video.
     * Notice that it can be used any time but will take effect (start using the new resolution) only before an outgoing
     * video call is starts or when an incoming video call is being accepted ..
     *
     * @param resolution The resolution which will be set as default Send resolution during calls with video
     */
    public final void changeResolution(String resolution) {
        // Expects "WIDTHxHEIGHT" with a lowercase x. For example, "640x480" stores 640 and 480.
        // Any other number of parts is ignored without a log. Non-numeric parts make parseInt
        // throw NumberFormatException.
        String[] resultArray = resolution.split("x");
        if (resultArray != null && resultArray.length == 2) {
            SharedPreferences.Editor preferenceEdit = KandyApplication.getInstance().getStartPreferences().edit();

            int width = Integer.parseInt(resultArray[0]);
            // Width is put in the editor before height is checked. Both are discarded on an early
            // return because nothing is committed until both pass.
            if (width > 0) {
                preferenceEdit.putInt("call_managment_resolution_width", width);
            } else {
                LogManager.logger.error("KandyManager: changeDefaultScreenResolution" + "illegal value fot width:  " + 0);
                return;
            }

            int height = Integer.parseInt(resultArray[1]);
            if (height > 0) {
                preferenceEdit.putInt("call_managment_resolution_height", height);
            } else {
                LogManager.logger.error("KandyManager: changeDefaultScreenResolution" + "illegal value fot width:  " + 0);
                return;
            }

            // Written synchronously before applying, so getCurrentResolution sees the new values.
            preferenceEdit.commit();
            // The new values are stored even without camera permission but are applied only with
            // it.
            if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                LogManager.logger.debug("KandyManager: changeDefaultScreenResolution" + " to new resolution: " + resolution);
                applyResolution(width, height);
            }
        }


    }

    public final String[] getResolutions() {
        return resolutions;
    }

    /**
     * Returns the position of the current resolution in the supported list, or -1 when it is not
     * listed or not positive. For example, 1280x720 matches only an entry spelled exactly
     * "1280x720".
     */
    public final int getResolutionIndex() {


        // This will return the current resolution set
        int[] currentResolution = getCurrentResolution();
        int width = currentResolution[0];
        int height = currentResolution[1];

        int fixedIndex = -1;

        if (width > 0 && height > 0) {
            String currentResolutionString = width + "x" + height;

            for (int i = 0; i < resolutions.length; i++) {
                if (currentResolutionString.equals(resolutions[i])) {
                    fixedIndex = i;
                    break;
                }
            }
        }

        return fixedIndex;

    }

    /**
     * In case we manually change the resolution using the changeResolution method
     * its saved in shared preferences. so we check what sdk return and if its wrong we check
     * what the shared preferences is.
     *
     * @return the width and height stored in the shared preferences if the SDK has no valid resolution, otherwise
     * the width and height set in the SDK.
     */
    private static int[] getCurrentResolution() {
        // The SDK value wins only when both its width and height are positive. Otherwise both come
        // from preferences. For example, an SDK size of 640x0 falls back entirely to the stored
        // pair.
        int width;
        int height;

        int[] res = new int[2];

        KandySdk.getServices().getCalls().b();

        // Resolution currently set in the SDK, null if none
        Camera.Size videoResolution = VideoResolution.a();

        if (videoResolution == null) {
            width = 0;
        } else {
            width = videoResolution.width;
        }

        if (videoResolution == null) {
            height = 0;
        } else {
            height = videoResolution.height;
        }

        // Each stored dimension defaults on its own. A stored width of 800 with no stored height
        // gives 800x720.
        int storedWidth = KandyApplication.getInstance().getStartPreferences().getInt("call_managment_resolution_width", 1280);
        int storedHeight = KandyApplication.getInstance().getStartPreferences().getInt("call_managment_resolution_height", 720);

        if (width <= 0 || height <= 0) {
            LogManager.logger.debug("KandyManager: getCurrentResolution: Kandy had no resolution values been set, use stored in shared preferences." + storedWidth + "x" + storedHeight);
            res[0] = storedWidth;
            res[1] = storedHeight;
        } else {
            res[0] = width;
            res[1] = height;
        }

        return res;
    }
}
