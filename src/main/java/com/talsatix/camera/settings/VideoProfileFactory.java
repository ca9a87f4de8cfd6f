/*
 * Chooses one VideoProfile for the running device when the class is first initialized and keeps it
 * in a static field that getProfile returns. The choice keys mainly on
 * DeviceDetector.getDeviceIndex(), with the release string deciding two indexes, and falls back to
 * API level and manufacturer id for unlisted indexes. Every branch assigns a new profile, so once
 * initialization completes getProfile returns a non-null object despite the @Nullable mark, and
 * the same instance each time.
 */
package com.talsatix.camera.settings;

import android.support.annotation.Nullable;

import com.talsatix.DeviceDetector;
import com.talsatix.log.LogManager;

public final class VideoProfileFactory {
    @Nullable
    private static VideoProfile profile = null;

    static {
        // Declared without a value: since the assignment to profile after the switch reads it, the
        // compiler requires every path through the switch to assign it first.
        VideoProfile defaultVideoProfile;
        // Picks the camera rotation profile from the detected device index
        switch (DeviceDetector.getDeviceIndex()) {
            // Indexes 8, 10, 18 and 46 get classes that inherit BaseVideoProfile unchanged: no
            // rotation, value 0.
            case 8:
                LogManager.logger.debug("VideoProfile:newVideoProfile new ToshibaAC100VideoProfile");
                defaultVideoProfile = new ToshibaAC100VideoProfile();
                break;
            // SamsungTabVideoProfile gives the same results as BaseVideoProfile without extending
            // it.
            case 11:
            case 14:
                LogManager.logger.debug("VideoProfile:newVideoProfile new SamsungTabVideoProfile");
                defaultVideoProfile = new SamsungTabVideoProfile();
                break;
            case 10:
            case 18:
                LogManager.logger.debug("VideoProfile:newVideoProfile  new GalaxySVideoProfile");
                defaultVideoProfile = new GalaxySVideoProfile();
                break;
            case 12:
                // Exact string match: "2.3.4" selects SamsungGingerbreadVideoProfile, while
                // anything else, e.g. "2.3.5", selects its subclass
                // GalaxySGingerbreadVideoProfile. Neither overrides anything, so rotation behavior
                // is the same either way.
                if (DeviceDetector.getRelease().equals("2.3.4")) {
                    LogManager.logger.debug("VideoProfile:newVideoProfile new SamsungGingerbreadVideoProfile");
                    defaultVideoProfile = new SamsungGingerbreadVideoProfile();
                    break;
                } else {
                    LogManager.logger.debug("VideoProfile:newVideoProfile new GalaxySGingerbreadVideoProfile");
                    defaultVideoProfile = new GalaxySGingerbreadVideoProfile();
                    break;
                }
            case 37:
                LogManager.logger.debug("VideoProfile:newVideoProfile new GalaxySIIVideoProfile");
                defaultVideoProfile = new GalaxySIIVideoProfile();
                break;
            case 35:
                // The only profile whose result depends on the facing argument: 270 for 1,
                // otherwise 0.
                LogManager.logger.debug("VideoProfile:newVideoProfile new GalaxyEpicFroyoVideoProfile");
                defaultVideoProfile = new EpicFroyoVideoProfile();
                break;
            case 36:
            case 44:
                LogManager.logger.debug("VideoProfile:newVideoProfile new MotorolaXoomVideoProfile");
                defaultVideoProfile = new MotorolaXoomVideoProfile();
                break;
            case 46:
                LogManager.logger.debug("VideoProfile:newVideoProfile new LGOptimus3DVideoProfile");
                defaultVideoProfile = new LGOptimus3DVideoProfile();
                break;
            case 47:
                LogManager.logger.debug("VideoProfile:newVideoProfile new MotorolaVideoProfile");
                defaultVideoProfile = new MotorolaVideoProfile();
                break;
            // Indexes 42, 43 and 45 all end in HtcVideoProfile or a subclass, whose final methods
            // give rotation needed and 90.
            case 42:
            case 43:
                LogManager.logger.debug("VideoProfile:newVideoProfile new HtcVideoProfileNew");
                defaultVideoProfile = new HtcVideoProfileNew();
                break;
            case 45:
                // As with index 12, only the exact release "2.3.4" picks the subclass; both
                // choices behave the same.
                if (DeviceDetector.getRelease().equals("2.3.4")) {
                    LogManager.logger.debug("VideoProfile:newVideoProfile new HtcVideoProfileNew");
                    defaultVideoProfile = new HtcVideoProfileNew();
                    break;
                } else {
                    LogManager.logger.debug("VideoProfile:newVideoProfile new HtcVideoProfile");
                    defaultVideoProfile = new HtcVideoProfile();
                    break;
                }
            case 34:
                LogManager.logger.debug("VideoProfile:newVideoProfile new IncredibleSGingerbreadVideoProfile");
                defaultVideoProfile = new IncredibleSGingerbreadVideoProfile();
                break;
            case 38:
                LogManager.logger.debug("VideoProfile:newVideoProfile new RockShipC2700VideoProfile");
                defaultVideoProfile = new RockShipC2700VideoProfile();
                break;
            // For unlisted indexes, API level 9 or above chooses by manufacturer id and lower
            // levels get BaseVideoProfile. Example: index 99, API 10, manufacturer 102 gives
            // HtcVideoProfile (90); the same device at API 8 gives BaseVideoProfile (0).
            default:
                if (DeviceDetector.getApiLevel() >= 9) {
                    switch (DeviceDetector.getManufacturerId()) {
                        case 101:
                            LogManager.logger.debug("VideoProfile:newVideoProfile new SamsungGingerbreadVideoProfile");
                            defaultVideoProfile = new SamsungGingerbreadVideoProfile();
                            break;
                        case 102:
                            LogManager.logger.debug("VideoProfile:newVideoProfile new HtcVideoProfile");
                            defaultVideoProfile = new HtcVideoProfile();
                            break;
                        case 103:
                            LogManager.logger.debug("VideoProfile:newVideoProfile new MotorolaVideoProfile");
                            defaultVideoProfile = new MotorolaVideoProfile();
                            break;
                        default:
                            LogManager.logger.debug("VideoProfile:newVideoProfile new GingerbreadVideoProfile");
                            defaultVideoProfile = new GingerbreadVideoProfile();
                            break;
                    }
                    // Leaves the outer switch so the BaseVideoProfile fallback below is not
                    // reached.
                    break;
                }
                LogManager.logger.debug("VideoProfile:newVideoProfile new DefaultVideoProfile");
                defaultVideoProfile = new BaseVideoProfile();
                break;
        }
        profile = defaultVideoProfile;
    }

    /**
     * Returns the instance chosen during class initialization; nothing in this class replaces it.
     */
    @Nullable
    public static VideoProfile getProfile() {
        return profile;
    }
}
