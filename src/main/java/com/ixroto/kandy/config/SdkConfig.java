/*
 * Build-time constants fixed at class load: the environment, an API version string reused by every
 * REST path constant, and provider type constants. A static block fills the blank finals. Because
 * static initializers run in textual order, VERSION through subscriptionProvider, declared after
 * the block, read the values it set. logLevel is the only mutable field.
 */
package com.ixroto.kandy.config;

import com.ixroto.kandy.call.SettingValues;

public final class SdkConfig {
    public static final Environment environment = Environment.PRODUCTION;
    public static final String sdkVersion;
    public static final int settingD;
    public static final int settingE;
    public static final int settingF;
    public static final int settingG;
    public static final int settingH;
    public static final int settingI;
    public static final int settingJ;
    public static final int settingK;
    public static final int settingL;
    public static final int settingM;
    public static final int settingN;
    public static final int settingO;
    public static final int settingP;
    public static final int settingQ;
    /**
     * Read once by KandyLog when that class loads, so changing it after that has no effect on
     * logging; KandyLog.setLogLevel changes the live level. The default 1 lets only errors
     * through.
     */
    public static int logLevel = 1;

    static {
        // The switch has only a default branch, so PRODUCTION and DEVELOPMENT get identical
        // values.
        switch(environment.ordinal()) {
            default:
                sdkVersion = "v1.3";
                // Traced through: callProvider and domainProvider come out as ALTERNATE_SETTING,
                // and every other provider as DEFAULT_SETTING.
                settingD = SettingValues.ALTERNATE_SETTING;
                settingE = SettingValues.ALTERNATE_SETTING;
                settingF = SettingValues.DEFAULT_SETTING;
                settingG = SettingValues.DEFAULT_SETTING;
                settingH = SettingValues.DEFAULT_SETTING;
                settingI = SettingValues.DEFAULT_SETTING;
                settingJ = SettingValues.DEFAULT_SETTING;
                settingK = SettingValues.DEFAULT_SETTING;
                settingL = SettingValues.DEFAULT_SETTING;
                settingM = SettingValues.DEFAULT_SETTING;
                settingN = SettingValues.DEFAULT_SETTING;
                settingO = SettingValues.DEFAULT_SETTING;
                settingP = SettingValues.DEFAULT_SETTING;
                settingQ = SettingValues.DEFAULT_SETTING;
        }
    }

    /** The REST path root that every endpoint starts with. */
    public static final String VERSION = sdkVersion;
    public static final String ROOT_PATH = sdkVersion;
    public static final String apiPath = sdkVersion;
    public static final String apiVersion = sdkVersion;
    /** The provider type each handler registry is looked up with (see ComponentProvider). */
    public static final int callProvider = settingD;
    public static final int domainProvider = settingE;
    public static final int conferenceProvider = settingF;
    public static final int contactProvider = settingG;
    public static final int groupProvider = settingH;
    public static final int chatProvider = settingI;
    public static final int fileProvider = settingJ;
    public static final int messageProvider = settingK;
    public static final int presenceProvider = settingL;
    public static final int notificationProvider = settingN;
    public static final int accountProvider = settingO;
    public static final int blockProvider = settingP;
    public static final int subscriptionProvider = settingQ;

    public static enum Environment {
        PRODUCTION,
        DEVELOPMENT;

        private Environment() {
        }
    }

    public SdkConfig() {
    }
}
