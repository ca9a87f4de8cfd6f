/*
 * Holds the process-wide WebRTC setup for calls in a lazily created singleton. getInstance
 * initializes the native library and an orientation listener once; the first createWebRTCCall
 * builds a shared PeerConnectionFactory and EGL context. The manager hands out peer connections,
 * audio tracks and camera or screen video tracks. Only one video capture pipeline (capturer,
 * texture helper, source) is kept in fields, and each new source tears the previous one down
 * through stopVideoSources. releaseSources disposes everything, and the next createWebRTCCall
 * rebuilds the factory.
 */
package com.ixroto.mobile.core.webrtc;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.view.OrientationEventListener;

import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEOptions;
import com.ixroto.mobile.api.utilities.ICEServers;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.webrtc.utils.Utils;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Globals;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CustomVideoTrackSourceObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MobileSDKLogger;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;

public class WebRTCCallManager {


    /**
     * getInstance fills this under the class lock. reset and setInstance swap it without releasing
     * anything the old instance holds.
     */
    private static WebRTCCallManager instance;
    private static final String TAG = "WebRTCCallManager";
    private static final String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";
    /**
     * Camera of the running capturer, 0 for back and 1 for front. It starts from
     * Config.defaultCameraMode and changes only when getVideoCapturer(int) actually opens a
     * camera, so getVideoSource can tell whether a request matches what is running.
     */
    private int currentCaptureDevicePosition = Config.defaultCameraMode;
    /**
     * Created together with the factory and shared with every WebRTCCall; it is released only in
     * releaseSources.
     */
    private EglBase eglBase;
    private PeerConnectionFactory peerConnectionFactory = null;
    protected VideoCapturer videoCapturer = null;
    private VideoSource videoSource = null;
    private SurfaceTextureHelper surfaceTextureHelper = null;
    /**
     * Built once in initialize, enabled when a camera source starts, and disabled by every
     * stopVideoSources.
     */
    private OrientationEventListener orientationEventListener = null;

    private WebRTCCallManager() {
    }

    /**
     * Echo cancellation is added as an optional constraint rather than a mandatory one.
     */
    private MediaConstraints getAudioConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        MediaConstraints.KeyValuePair echoCancellation = new MediaConstraints.KeyValuePair("googEchoCancellation", "true");
        constraints.optional.add(echoCancellation);
        return constraints;
    }

    private List<PeerConnection.IceServer> getICEServers() {
        List<PeerConnection.IceServer> iceServers = new ArrayList();
        ICEServers servers = Configuration.getInstance().getICEServers();
        if (servers != null) {
            for (ICEServers.ICEServer iceServer : servers.getIceServers()) {
                String ICEServerUserName = iceServer.getUsername();
                String ICEServerPassword = iceServer.getPassword();
                // An entry with both credentials empty falls back to the configured defaults, and
                // a null default becomes the empty string. An entry with only one credential set
                // keeps its own pair.
                if (iceServer.getUsername().equals("") && iceServer.getPassword().equals("")) {
                    ICEServerUserName = Configuration.getInstance().getDefaultICEUsername() == null ? "" : Configuration.getInstance().getDefaultICEUsername();
                    ICEServerPassword = Configuration.getInstance().getDefaultICEPassword() == null ? "" : Configuration.getInstance().getDefaultICEPassword();
                }
                // Entries whose URL fails Utils.isTurnAddressValid are logged and skipped, so the
                // list can be shorter than the configuration. It is empty when no ICE servers are
                // configured.
                if(Utils.isTurnAddressValid(iceServer.getUrl())){
                    iceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), ICEServerUserName, ICEServerPassword));
                }else {
                    LogManager.log(Constants.LogLevel.WARNING, TAG ,"Ice server address is not valid " + iceServer.getUrl() +" is not added");
                }
            }
        }
        return iceServers;
    }

    /**
     * Synchronized lazy creation: the first caller builds the manager and runs initialize, and
     * later callers get the same object until reset or setInstance replaces it.
     */
    public synchronized static WebRTCCallManager getInstance() {
        if (instance == null) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "initializing WebRTCCallManager");
            instance = new WebRTCCallManager();
            instance.initialize();
            LogManager.log(Constants.LogLevel.TRACE, TAG, "initialized WebRTCCallManager");
        }
        return instance;
    }

    /**
     * Wraps a screen capturer around the projection permission intent and also stores it in the
     * videoCapturer field. Revocation of the projection is only logged here.
     */
    private VideoCapturer getVideoCapturer(Intent intent) throws MobileException {
        videoCapturer = new ScreenCapturerAndroid(intent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "User revoked permission to capture the screen.");
            }
        });

        return videoCapturer;
    }

    /**
     * Builds or reuses the camera pipeline. The capturer feeds the caller's custom observer, which
     * forwards frames to the new source's capturer observer, so the delegate is set before capture
     * starts. Without a requested size, capture runs at 640x480 and the configured fps.
     */
    private VideoSource getVideoSource(int captureDevicePosition, Camera.Size captureVideoResolution, CustomVideoTrackSourceObserver customVideoTrackSourceObserver, EglBase eglBase) throws MobileException {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Getting video source");
        // Same camera and a live camera source returns the existing source as is; the new resolution and
        // observer are ignored.
        if (currentCaptureDevicePosition == captureDevicePosition && videoSource != null && videoCapturer != null && !videoCapturer.isScreencast()) {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "Video Source is in use");
            return videoSource;
        }
        // Any previous camera or screen pipeline is torn down first, because only one is tracked.
        stopVideoSources();

        surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, eglBase.getEglBaseContext());
        // If the camera is missing this throws, and the capturer and source fields stay null
        // because the old ones were already stopped.
        videoCapturer = getVideoCapturer(captureDevicePosition);

        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
        customVideoTrackSourceObserver.setDelegate(videoSource.getCapturerObserver());

        if (videoCapturer != null) {
            videoCapturer.initialize(surfaceTextureHelper, Globals.applicationContext, customVideoTrackSourceObserver);
            if (captureVideoResolution != null) {
                videoCapturer.startCapture(captureVideoResolution.width, captureVideoResolution.height, Configuration.getInstance().getFps());
            } else {
                videoCapturer.startCapture(640, 480, Configuration.getInstance().getFps());
            }
        }
        // Orientation updates reach Utils only while a camera source runs.
        orientationEventListener.enable();
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Video source is ready to use");
        return videoSource;
    }

    /**
     * Screen capture path: it always rebuilds, with no reuse check, and fixes capture at 15 fps,
     * or 360 wide by 640 high when Config.videoResolution is null. Frames go straight to the
     * source's own observer. The orientation listener stays off because stopVideoSources disabled
     * it.
     */
    private VideoSource getVideoSource(Intent intent, EglBase eglBase) throws MobileException {
        stopVideoSources();

        surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, eglBase.getEglBaseContext());
        // This local shadows the field, but getVideoCapturer(Intent) already stored the same
        // capturer there, so stopVideoSources can still stop it.
        VideoCapturer videoCapturer = getVideoCapturer(intent);

        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());

        if (videoCapturer != null) {
            videoCapturer.initialize(surfaceTextureHelper, Globals.applicationContext, videoSource.getCapturerObserver());
            if (Config.videoResolution != null) {
                videoCapturer.startCapture(Config.videoResolution.width, Config.videoResolution.height, 15);
            } else {
                videoCapturer.startCapture(360, 640, 15);
            }
        }
        LogManager.log(Constants.LogLevel.TRACE, TAG, "ImageSource is ready to use");
        return videoSource;
    }

    /**
     * Does nothing while a factory exists, so the codec choice of the first build lasts until
     * releaseSources. The EGL context is created first because the hardware codec factories are
     * bound to it. With the hardware option, Intel VP8 and H.264 high profile are enabled;
     * otherwise only software codecs are used.
     */
    private void initPeerConnectionFactory(boolean useHardwareVideoCodec) {


        if (peerConnectionFactory == null) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "Initializing PeerConnectionFactory");
            eglBase = EglBase.create();
            final VideoEncoderFactory encoderFactory;
            final VideoDecoderFactory decoderFactory;
            if (useHardwareVideoCodec) {
                encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
                decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            } else {
                encoderFactory = new SoftwareVideoEncoderFactory();
                decoderFactory = new SoftwareVideoDecoderFactory();
            }

            // The factory is built on the ThreadManager worker thread: directly when already on
            // it, otherwise by handing the same steps to dispatch.
            if (ThreadManager.getInstance().isCurrentWorkerThread()) {
                AudioDeviceModule adm = Utils.createJavaAudioDevice();
                peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(new PeerConnectionFactory.Options())
                        .setAudioDeviceModule(adm)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory();
                // The local audio device module handle is released once the factory has been built
                // with it.
                adm.release();
            } else {
                ThreadManager.getInstance().dispatch(new Runnable() {
                    @Override
                    public void run() {
                        AudioDeviceModule adm = Utils.createJavaAudioDevice();
                        peerConnectionFactory = PeerConnectionFactory.builder()
                                .setOptions(new PeerConnectionFactory.Options())
                                .setAudioDeviceModule(adm)
                                .setVideoEncoderFactory(encoderFactory)
                                .setVideoDecoderFactory(decoderFactory)
                                .createPeerConnectionFactory();
                        adm.release();
                    }
                });
            }
        }
    }

    /**
     * Each sensor orientation reading, in degrees or the unknown value, is forwarded to
     * Utils.setCameraOrientation. Android listeners start disabled, and only the camera source
     * path enables this one.
     */
    private void initRotateOrientations() {

        LogManager.log(Constants.LogLevel.TRACE, TAG, "Initializing rotate orientations");
        orientationEventListener = new OrientationEventListener(Globals.applicationContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Utils.setCameraOrientation(orientation);
            }
        };
    }

    /**
     * Runs once from getInstance. The global PeerConnectionFactory.initialize must precede any
     * factory build, and it routes native logs at verbose level into the SDK logger.
     */
    private void initialize() {
        initRotateOrientations();
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(Globals.applicationContext);
        builder.setInjectableLogger(MobileSDKLogger.getInstance(), Logging.Severity.LS_VERBOSE);
        PeerConnectionFactory.initialize(builder.createInitializationOptions());
    }


    /**
     * Drops the reference without releasing sources or the factory, so the next getInstance builds
     * and initializes a new manager.
     */
    public static void reset() {
        WebRTCCallManager.instance = null;
    }

    /**
     * getInstance then returns the supplied manager without running initialize on it.
     */
    public static void setInstance(WebRTCCallManager instance) {
        WebRTCCallManager.instance = instance;
    }

    /**
     * Dereferences the factory, so it must follow createWebRTCCall. Every audio track gets the
     * same fixed id.
     */
    AudioTrack createAudioTrack() throws MobileException {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Creating and adding audio to stream");
        AudioSource audioSource = peerConnectionFactory.createAudioSource(getAudioConstraints());
        return peerConnectionFactory.createAudioTrack("SPDRSTRMa0", audioSource);
    }

    MediaStream createMediaStream() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Creating Media stream");
        return peerConnectionFactory.createLocalMediaStream("SPDRASTRM");
    }

    /**
     * Gathers TCP candidates as well, bundles media in balanced mode, negotiates RTCP multiplexing
     * and allows all candidate types. The observer receives this connection's callbacks.
     */
    PeerConnection createPeerConnection(PeerConnectionObserver peerConnectionObserver) {
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(getICEServers());
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;

        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, Utils.createPeerConnectionConstraints(), peerConnectionObserver);
        return peerConnection;
    }

    /**
     * A MobileException from opening the camera propagates before any track is created.
     */
    VideoTrack createVideoTrack(int captureDevicePosition, Camera.Size captureVideoResolution, CustomVideoTrackSourceObserver customVideoTrackSourceObserver, EglBase eglBase) throws MobileException {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Adding Video to stream");
        return peerConnectionFactory.createVideoTrack("SPDRSTRMv0", getVideoSource(captureDevicePosition, captureVideoResolution, customVideoTrackSourceObserver, eglBase));
    }

    VideoTrack createVideoTrack(Intent intent, EglBase eglBase) throws MobileException {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Adding ImageVideo to stream");
        return peerConnectionFactory.createVideoTrack("SPDRSTRMv0", getVideoSource(intent, eglBase));

    }

    /**
     * Makes sure the factory exists with hardware codecs and picks the trickle observer when
     * Config.iceOption is ICE_TRICKLE, the plain one otherwise. It then links observer and call in
     * both directions.
     */
    public WebRTCCall createWebRTCCall(WebRTCCallInterface webRTCCallInterface) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Initiating a WebRTC call object");
        initPeerConnectionFactory(true);
        PeerConnectionObserver peerConnectionObserver;
        if (Config.iceOption == ICEOptions.ICE_TRICKLE) {
            peerConnectionObserver = new TricklePeerConnectionObserver();
        } else {
            peerConnectionObserver = new PeerConnectionObserver();
        }
        WebRTCCall webRTCCall = new WebRTCCall(createPeerConnection(peerConnectionObserver), webRTCCallInterface, eglBase);
        peerConnectionObserver.setWebRTCCall(webRTCCall);
        webRTCCall.observer = peerConnectionObserver;
        return webRTCCall;
    }

    /**
     * Opens the first camera from the Camera1 enumerator that faces the requested way; this
     * enumerator delivers byte buffers, not textures. Only 0 and 1 can match. For example, 2 is
     * logged as front but matches nothing and ends in a MobileException.
     */
    VideoCapturer getVideoCapturer(int captureDevicePosition) throws MobileException {
        String captureDeviceName = "front";
        if (captureDevicePosition == 0) {
            captureDeviceName = "back";
        }
        CameraEnumerator enumerator = new Camera1Enumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Trying to get " + captureDeviceName + " video capturing device");
        // Cleared up front, so after a failed search the field stays null.
        videoCapturer = null;
        for (String deviceName : deviceNames) {
            // 1 selects the front camera, 0 the back camera
            if ((captureDevicePosition == 1 && enumerator.isFrontFacing(deviceName)) || (captureDevicePosition == 0 && enumerator.isBackFacing(deviceName))) {
                Logging.d(TAG, "Creating " + captureDeviceName + " facing camera capturer.");
                // No camera event handler is attached. A device that yields no capturer is passed
                // over, and the search continues.
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    this.currentCaptureDevicePosition = captureDevicePosition;
                    this.videoCapturer = videoCapturer;
                    return videoCapturer;
                }
            }
        }

        String errorMessage = captureDeviceName + " video capturer devices is not available";
        LogManager.log(Constants.LogLevel.ERROR, TAG, errorMessage);
        throw new MobileException(Constants.ErrorCodes.WEBRTC_FAILURE, errorMessage);
    }


    /**
     * Tears down the video pipeline first, then the factory and the shared EGL context, so the
     * next createWebRTCCall rebuilds both. The EGL release sits inside the factory check and runs
     * only if a factory existed.
     */
    public void releaseSources() {
        stopVideoSources();
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Stops and disposes the capturer, helper and source, then clears them. Parts already cleared
     * are skipped, so a repeat call only logs and disables the listener. An interrupted stop is
     * logged, and disposal still goes ahead.
     */
    void stopVideoSources() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Disposing videoSource and videoCapturer");
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "stopVideoSources method error. Error description : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            videoCapturer.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "videoSource is stopped");
            videoSource.dispose();
            LogManager.log(Constants.LogLevel.TRACE, TAG, "videoSource is disposed");
            videoSource = null;
        }
        videoCapturer = null;
        orientationEventListener.disable();
    }

}
