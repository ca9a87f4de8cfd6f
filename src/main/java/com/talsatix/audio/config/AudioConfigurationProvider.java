/*
 * Chooses one AudioConfiguration per process from the device index DeviceDetector reports, and
 * falls back to a manufacturer and API level check when the index has no entry of its own. The
 * result is built once, kept in a static field and handed to every later caller, so any state a
 * configuration holds, such as a saved audio route, is shared by all of them.
 */
package com.talsatix.audio.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.DeviceDetector;

public class AudioConfigurationProvider {

    /**
     * Volatile so that a thread which sees it non-null in the unlocked check also sees the fully
     * built object.
     */
    @Nullable
    private static volatile AudioConfiguration configuration = null;

    /**
     * Lazily picks the {@link AudioConfiguration} for the current device.
     * @return the configuration for the current device
     */
    @Nullable
    public static AudioConfiguration getConfiguration() {
        // Double-checked locking: the outer test keeps the common path free of locking, and the
        // inner test stops two threads that both saw null from each building a configuration.
        if (configuration == null) {
            synchronized (AudioConfigurationProvider.class) {
                if (configuration == null) {

                    // Each case and the default branch assign a new object, so once this switch
                    // has run the method returns non-null from then on. Several indices share a
                    // class; for example 30, 49 and 52 all get ZeroModeAudioConfiguration.
                    switch (DeviceDetector.getDeviceIndex()) {
                        case 2:
                        case 34:
                            configuration = new BasicAudioConfiguration();
                            break;
                        case 5:
                        case 17:
                            configuration = new ZeroInCallModeAltConfiguration();
                            break;
                        case 8:
                            configuration = new VoipAudioConfigurationB();
                            break;
                        case 10:
                            configuration = new StreamThreeConfigurationA();
                            break;
                        case 11:
                            configuration = new StreamThreeConfigurationB();
                            break;
                        case 14:
                            configuration = new VoipAudioConfigurationA();
                            break;
                        case 16:
                            configuration = new SpeakerRouteThreeConfiguration();
                            break;
                        case 18:
                        case 35:
                            configuration = new NonZeroStreamConfiguration();
                            break;
                        case 20:
                            configuration = new VoipAudioConfigurationC();
                            break;
                        case 24:
                            configuration = new ZeroInCallModeBetaConfiguration();
                            break;
                        case 30:
                        case 49:
                        case 52:
                            configuration = new ZeroModeAudioConfiguration();
                            break;
                        case 36:
                            configuration = new SpeakerOnlyConfiguration();
                            break;
                        case 39:
                            configuration = new PlainDefaultConfiguration();
                            break;
                        case 41:
                            configuration = new ZeroInCallModeConfiguration();
                            break;
                        case 46:
                            configuration = new SpeakerRouteOneConfiguration();
                            break;
                        case 48:
                            configuration = new SpeakerRouteTwoConfiguration();
                            break;
                        case 55:
                            configuration = new HoneycombSpeakerConfiguration();
                            break;
                        // Any index not listed goes through the manufacturer and API level check
                        // below.
                        default:
                            configuration = getUnknownConfiguration();
                            break;
                    }
                }
            }
        }

        return configuration;
    }

    /**
     * Picks the configuration for devices without their own entry; only manufacturer 101
     * gets a configuration that depends on the API level.
     * @return the configuration to use
     */
    @NonNull
    private static AudioConfiguration getUnknownConfiguration() {
        AudioConfiguration cfg = null;

        // Ids 104 to 107 and any id not listed all end up with DefaultAudioConfiguration, the
        // first through their case and the rest through the null check below.
        switch (DeviceDetector.getManufacturerId()) {
            case 101:
                // Checked from newest to oldest, so the first match wins: a manufacturer 101
                // device on API 12 fails the ICE_CREAM_SANDWICH test (14) and gets
                // ReflectiveHoneycombConfiguration, while one on API 10 falls through to
                // ZeroStreamConfiguration.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    cfg = new DefaultAudioConfiguration();
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    cfg = new ReflectiveHoneycombConfiguration();
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    cfg = new ZeroStreamConfiguration();
                } else {
                    cfg = new DefaultAudioConfiguration();
                }
                break;
            case 104:
            case 105:
            case 106:
            case 107:
                cfg = new DefaultAudioConfiguration();
                break;
        }

        // Keeps the @NonNull promise for every manufacturer id the switch does not list.
        if (cfg == null) {//default
            cfg = new DefaultAudioConfiguration();
        }
        return cfg;
    }
}
