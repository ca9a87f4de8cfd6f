/*
 * Turns SDK lifecycle events into an eventType value inside a Gson JsonObject, using a single
 * SdkManager created on the first getInstance call. That instance owns its own ThreadDispatcher.
 */
package com.ixroto.mobile.impl.services.sdkmanager;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;
import com.google.gson.JsonObject;

/**
 * This class will handle SDK Events
 *
 */
public class SdkManager {

    private static final String TAG = "SdkManager";

    private static SdkManager instance;
    private ThreadDispatcher threadDispatcher;

    private SdkManager() {
        threadDispatcher = new ThreadDispatcher();
    }

    /**
     * getInstance method return instance of SDKManager
     * @return SDKManager instance
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    /**
     * Handle sdk event like backgeound, foreground.
     *
     * @param sdkEvent
     */
    public void handleEvent(Constants.SDKEvents sdkEvent) {

        final JsonObject event = new JsonObject();
        final JsonObject sdkEventJson = new JsonObject();

        // EVENT_BACKGROUND sets eventType to enteredBackGround and EVENT_FOREGROUND sets it to
        // comesForeGround. Any other event leaves sdkEventJson with no properties.
        switch (sdkEvent) {
            case EVENT_BACKGROUND:
                sdkEventJson.addProperty("eventType", "enteredBackGround");
                break;

            case EVENT_FOREGROUND:
                sdkEventJson.addProperty("eventType", "comesForeGround");
                break;

            default:
                break;
        }
    }
}
