/*
 * Identifies the device the app runs on from Android build properties and exposes the results
 * through static getters. The first getter call runs initialize. It reads the API level and
 * manufacturer by reflection, takes model and release from Build, walks an ordered chain of
 * model-string tests to pick an index into deviceNames, and maps the manufacturer to a numeric id.
 * All results live in static fields behind the initialized flag, so later calls return the cached
 * values without reading Build again.
 */
package com.talsatix;

import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;

import java.lang.reflect.Method;

public final class DeviceDetector {
    /**
     * Display names indexed by deviceIndex; every index initialize can assign, 0 through 56, has
     * an entry here, and 0 is the catch-all.
     */
    private static final String[] deviceNames;
    /**
     * After initialize this is never 0, since a failed or zero reflective read is replaced by 3.
     */
    private static int apiLevel;
    private static String model, manufacturer, release;
    /**
     * Position in deviceNames; stays 0 when no model test matches on the first initialization.
     */
    private static int deviceIndex;
    /**
     * Manufacturer code: 101 to 107 for the recognised names, 100 for anything else, and left at
     * 100 when the manufacturer string is null.
     */
    private static int manufacturerId = 100;
    @NonNull
    private static String detail = "";
    /**
     * Set at the end of initialize; each public getter checks it and runs initialize on first use.
     */
    private static boolean initialized;

    static {
        // name of device models to track
        deviceNames = new String[]{
                "Other",                // 0
                "Nexus One",            // 1
                "HTC Desire",        // 2
                "HTC Evo",            // 3
                "Motorola Droid",    // 4
                "Motorola Milestone",// 5
                "Dell Streak",        // 6
                "Sony X10",            // 7
                "Toshiba AC100",    // 8
                "G1",                // 9
                "Samsung Galaxy S",    // 10
                "Samsung Galaxy S 2.2",    // 11
                "Samsung Galaxy S 2.3",    // 12
                "Samsung Galaxy S 4G",    // 13
                "Samsung Tab",        // 14
                "HTC Hero",            // 15
                "LG Ally",            // 16
                "Milestone XT720",    // 17
                "Samsung Epic",        // 18
                "Droid X",            // 19
                "Toshiba Folyo",    // 20
                "LG 990",            // 21
                "Foxconn FCD",        // 22
                "My Touch 4G",        // 23
                "Nexus S",            // 24
                "Sony X10 mini",    // 25
                "Ideos S7",            // 26
                "Acer liquid",        // 27
                "Camangi FM600",    // 28
                "Evo SHIFT 4G",        // 29
                "Moto-Atrix",        // 30
                "Droid bionic",        // 31
                "HTC Thunderbolt",    // 32
                "HTC Desire S",        // 33
                "HTC Incredible S",    // 34
                "Samsung Epic 2.2",    // 35
                "Motorola Xoom",    // 36
                "Samsung Galaxy S II",    // 37
                "Rock-Ship C2700",    // 38
                "Samsung droid charge",    // 39
                "Samsung Infuse 4G",    // 40
                "Droid X 2.3",        // 41
                "HTC Evo 3D",            // 42
                "HTC Sensation 4G",        // 43
                "Asus Transformer",        // 44
                "HTC Evo 2.3",            // 45
                "LG Optimus 3D",        // 46
                "Xperia Mini Pro 2",    // 47
                "LG Optimus Black",    // 48
                "Moto-Photon",        // 49
                "Galaxy Nexus",        // 50
                "Samsung Epic 2.3.5",    // 51
                "Moto fire",            // 52
                "LG G2",                //53
                "Nexus 5",             //54
                "Note 3",                //55
                "Nexus 4" //56
        };


    }

    /**
     * Returns the cached index after logging its table name, or the bare index if it fell outside
     * the table, together with Build.MODEL.
     */
    public static int getDeviceIndex() {
        if (!initialized) {
            initialize();
        }

        // The bounds check only protects the table lookup in the log message; the returned index
        // is the same either way.
        if (deviceIndex < deviceNames.length) {
            LogManager.logger.debug("DeviceDetector: Device is " + deviceNames[deviceIndex] + "(" + deviceIndex + ") Build.MODEL=" + Build.MODEL);
        } else {
            LogManager.logger.debug("DeviceDetector: Device name is unknown (" + deviceIndex + " Build.MODEL=" + Build.MODEL);
        }
        return deviceIndex;
    }

    public static int getManufacturerId() {
        if (!initialized) {
            initialize();
        }
        return manufacturerId;
    }

    public static String getManufacturer() {
        if (!initialized) {
            initialize();
        }
        return manufacturer;
    }

    public static String getRelease() {
        if (!initialized) {
            initialize();
        }
        return release;
    }

    /**
     * Unlike the other getters, this one logs the level on every call.
     */
    public static int getApiLevel() {
        if (!initialized) {
            initialize();
        }
        LogManager.logger.debug("DeviceDetector:getAPILevel APILevel=" + apiLevel);
        return apiLevel;
    }

    @NonNull
    public static String getDeviceDescription() {
        if (!initialized) {
            initialize();
        }
        // Produces manufacturer/model, for example samsung/GT-I9000; a null manufacturer is
        // printed by string concatenation as null.
        return getManufacturer() + "/" + model;
    }

    private static void initialize() {
        try {
            // SDK_INT is read reflectively, and each of the four exceptions is swallowed. This
            // leaves apiLevel at its current value, 0 on a first run, which the check below then
            // turns into 3.
            apiLevel = Build.VERSION.class.getField("SDK_INT").getInt(null);
        } catch (SecurityException ex) {
        } catch (NoSuchFieldException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (IllegalAccessException ex) {
        }

        if (apiLevel == 0) {
            // for deployments < 1.6 we don't know api so just assume
            apiLevel = 3;
        }

        model = Build.MODEL;
        release = Build.VERSION.RELEASE;
        // This placeholder survives only when the reflective read below throws. If the field
        // itself holds null, manufacturer becomes null and the id mapping further down is skipped.
        manufacturer = "Unknown manufacturer";
        try {
            manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
            if (manufacturer != null) {
                // Lowercasing here is what getManufacturer and getDeviceDescription return, for
                // example samsung rather than the raw build value.
                manufacturer = manufacturer.toLowerCase();
            }
        } catch (SecurityException ex) {
        } catch (NoSuchFieldException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (IllegalAccessException ex) {
        }

        LogManager.logger.info("DeviceDetector:initialize API:" + apiLevel + " Device=" + model + " Product=" + Build.PRODUCT + " Manufacturer=" + manufacturer + " Release=" + release + " Build.DEVICE=" + Build.DEVICE);

        // Lowercase copy used by the prefix, suffix and contains tests so they can be written in
        // lowercase; it stays empty when model is null, so modelId is never null.
        String modelId = "";
        if (null != model) {
            modelId = model.toLowerCase();
        }
        // Tests run top to bottom and the first match wins, so a broad test placed earlier would
        // shadow a narrower one after it; an empty or null model maps straight to index 0.
        if (model == null || model.length() == 0) {
            deviceIndex = 0;
        } else if (model.equalsIgnoreCase("Nexus One")) {
            deviceIndex = 1;
        } else if (model.contains("HTC Desire S")) {
            deviceIndex = 33;
        } else if (model.contains("HTC Desire")) {
            deviceIndex = 2;
        } else if (model.equalsIgnoreCase("Droid") || model.equalsIgnoreCase("A855")) {
            deviceIndex = 4;
        } else if (model.equalsIgnoreCase("Milestone") || model.equalsIgnoreCase("A853")) {
            deviceIndex = 5;
        } else if (model.equalsIgnoreCase("X10i") || model.equalsIgnoreCase("SO-01B") || model.equalsIgnoreCase("X10A")) {
            deviceIndex = 7;
        } else if (model.equalsIgnoreCase("Nexus S")) {
            deviceIndex = 24;
        } else if (model.equalsIgnoreCase("TOSHIBA_AC_AND_AZ")) {
            deviceIndex = 8;
        } else if (model.equalsIgnoreCase("GT-I9000") || model.equalsIgnoreCase("SHW-M110S") || model.equalsIgnoreCase("GT-I9000m") || model.equalsIgnoreCase("GT-I9000b") || modelId.startsWith("gt-i900") || modelId.startsWith("shw-m100")) {
            if (apiLevel == 8) {
                deviceIndex = 11;
            } else
                // "Galaxy S 2.3 (GT-I9000)
                if (apiLevel > 8) {
                    deviceIndex = 12;
                } else {
                    deviceIndex = 10;
                }
        } else if (modelId.startsWith("gt-i910") || modelId.startsWith("shw-m250")) {
            deviceIndex = 37;
        } else if (model.equalsIgnoreCase("SGH-T959V")) {
            deviceIndex = 13;
        } else if (model.equalsIgnoreCase("SPH-D700")) {
            // Split by API level as for the Galaxy S above: 8 gives 35, 9 or higher gives 51,
            // anything lower gives 18.
            if (apiLevel == 8)// froyo
            {
                deviceIndex = 35;
            } else // gingerbread +
                if (apiLevel >= 9) {
                    deviceIndex = 51;
                } else {
                    deviceIndex = 18;
                }
        } else if (model.equalsIgnoreCase("SCH-I800") || model.equalsIgnoreCase("GT-P1000") || model.equalsIgnoreCase("GT-P1000L") || model.equalsIgnoreCase("GT-P1000M") || model.equalsIgnoreCase("SHW-M180S") || model.equalsIgnoreCase("SGH-I987") || model.equalsIgnoreCase("SPH-P100") || model.equalsIgnoreCase("GT-P1010") || model.equalsIgnoreCase("SC-01C") || model.equalsIgnoreCase("SGH-t849") || modelId.startsWith("gt-p1000") || modelId.startsWith("shw-m180")) {
            deviceIndex = 14;
        } else if (model.equalsIgnoreCase("T-MobileG1") || model.equalsIgnoreCase("HTCDream")) {
            deviceIndex = 9;
        } else if (model.equalsIgnoreCase("SCH-I510")) {
            deviceIndex = 39;
        } else if (model.equalsIgnoreCase("HTC Hero")) {
            deviceIndex = 15;
        } else if (model.equalsIgnoreCase("Ally")) {
            deviceIndex = 16;
        } else if (model.equalsIgnoreCase("droidx")) {
            // API above 8 gives 41, otherwise 19.
            if (apiLevel > 8) {
                deviceIndex = 41;
            } else {
                deviceIndex = 19;
            }
        } else if (model.equalsIgnoreCase("Milestone XT720")) {
            deviceIndex = 17;
        } else if (model.equalsIgnoreCase("PC36100"))// HTC Evo
        {
            // Same threshold: API 9 and up gives 45, API 8 and below gives 3.
            if (apiLevel > 8) {
                // 2.3
                deviceIndex = 45;
            } else
            // 2.2 and below.
            {
                deviceIndex = 3;
            }
        } else if (model.equalsIgnoreCase("PG06100")) {
            deviceIndex = 29;
        } else if (model.equalsIgnoreCase("TOSHIBA_FOLIO_AND_A")) {
            deviceIndex = 20;
        } else if (modelId.endsWith("p990") || (modelId.endsWith("p999")) || modelId.contains("vs910")) {
            deviceIndex = 21;
        } else if (model.equalsIgnoreCase("LG-P920") || model.equalsIgnoreCase("LG-P925")) {
            deviceIndex = 46;
        } else if (modelId.startsWith("lg-p970"))// lg optimus black
        {
            deviceIndex = 48;
        } else if (model.equalsIgnoreCase("HTC Glacier")) {
            deviceIndex = 23;
        } else if (model.equalsIgnoreCase("ViewPad7") || model.equalsIgnoreCase("FIH-FB0") || model.equalsIgnoreCase("V-T100") || model.equalsIgnoreCase("HUAWEI-U9000")) {
            deviceIndex = 22;
        } else if (model.equalsIgnoreCase("E10i")) {
            deviceIndex = 25;
        } else if (model.equalsIgnoreCase("liquid"))// Acer liquid
        {
            deviceIndex = 27;
        } else if (model.equalsIgnoreCase("Ideos S7") || model.equalsIgnoreCase("IDEOS Slim") || model.equalsIgnoreCase("IDEOS S7 slim")) {
            deviceIndex = 26;
        } else if (model.equalsIgnoreCase("Camangi-FM600"))// Camangi FM 600
        {
            deviceIndex = 28;
        } else if (modelId.startsWith("mb860") || modelId.startsWith("mb861") || modelId.startsWith("me860")) {
            deviceIndex = 30;
        } else if (modelId.startsWith("mb855") || modelId.startsWith("me855")) {
            deviceIndex = 49;
        } else if (modelId.startsWith("xt530")) {
            deviceIndex = 52;
        } else if (model.toLowerCase().startsWith("xt865")) {
            deviceIndex = 31;
        } else if (model.toLowerCase().contains("streak")) {
            deviceIndex = 6;
        } else if (model.toLowerCase().startsWith("adr6400")) {
            deviceIndex = 32;
        } else if (model.contains("HTC Incredible S") || model.toLowerCase().startsWith("adr6350")) {
            deviceIndex = 34;
        } else if (modelId.startsWith("xoom") || model.equalsIgnoreCase("MZ604") || model.equalsIgnoreCase("MZ606")) {
            deviceIndex = 36;
        } else if (model.equalsIgnoreCase("Cruz C2700") || model.equalsIgnoreCase("Cruz L47") || model.equalsIgnoreCase("Cruz PS47") || model.equalsIgnoreCase("viewpad7x") || model.equalsIgnoreCase("viewpad7e")) {
            deviceIndex = 38;
        } else if (model.equalsIgnoreCase("PG86100")) {
            deviceIndex = 42;
        } else if (model.contains("HTC Sensation") || modelId.contains("z710e")) {
            // Either a case-sensitive HTC Sensation substring or z710e anywhere in the lowercase
            // id gives 43.
            deviceIndex = 43;
        } else if (model.contains("Transformer")) {
            deviceIndex = 44;
        } else if (modelId.equals("galaxy nexus")) {
            deviceIndex = 50;
        } else if (modelId.startsWith("sk17")) {
            deviceIndex = 47;
        } else if (modelId.contains("i997")) {
            deviceIndex = 40; // Samsung Infuse 4G
        } else if (modelId.equals("nexus 5")) {
            deviceIndex = 54;
        } else if (modelId.equals("nexus 4")) {
            deviceIndex = 56;
        } else if (Build.DEVICE.equals("g2") || Build.DEVICE.equals("g3")) {
            deviceIndex = 53;
        } else if (model.equals("SM-N9005") || model.equals("SM-N9002") || model.startsWith("SM-N9000")) {
            deviceIndex = 55;
        } else if (deviceIndex == 0) {
            // check to see if it is a streak by looking for its front camera switch method on the camera
            try {
                // Scans the public methods of Camera for one named DualCameraSwitch and, on a hit,
                // sets 6. The loop keeps going after a hit, which only repeats the same
                // assignment.
                Method[] fields = Camera.class.getMethods();
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getName().equals("DualCameraSwitch")) {
                        LogManager.logger.debug("DeviceDetector:  Found Method " + fields[i].getName() + " in Camera Class");
                        deviceIndex = 6; // This is the index for the streak
                    }
                }
            } catch (Throwable t) {
                // Any Throwable from the reflection is printed, logged and swallowed, leaving the
                // index unchanged.
                t.printStackTrace();
                LogManager.logger.debug("DeviceDetector: Failed to load Dell Streak front facing camera class");
            }
        }

        // When manufacturer is null, this whole block is skipped and manufacturerId keeps its
        // value. Example: LGE was lowercased to lge and gives 104, while the placeholder Unknown
        // manufacturer falls to the else branch and gives 100.
        if (manufacturer != null) {
            if (manufacturer.equalsIgnoreCase("samsung"))
                manufacturerId = 101;
            else if (manufacturer.equalsIgnoreCase("htc"))
                manufacturerId = 102;
            else if (manufacturer.equalsIgnoreCase("motorola"))
                manufacturerId = 103;
            else if (manufacturer.equalsIgnoreCase("lge"))
                manufacturerId = 104;
            else if (manufacturer.equalsIgnoreCase("sony"))
                manufacturerId = 105;
            else if (manufacturer.equalsIgnoreCase("xiaomi"))
                manufacturerId = 107;
            else if (manufacturer.equalsIgnoreCase("huawei"))
                manufacturerId = 106;
            else
                manufacturerId = 100;
        }

        detail = "";

        // The flag is set before the description is logged so that getDeviceDescription, which
        // checks it, does not run initialize again.
        initialized = true;
        LogManager.logger.info("DeviceDetector:initialize getString=" + getDeviceDescription());
    }
}
