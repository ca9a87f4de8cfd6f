package com.talsatix.helpers;

import com.talsatix.camera.quality.NetworkQualityReport;

/**
 * The call screen's handle on the network-quality (MOS) report of the current call.
 */
public final class NetworkQualityHelper {

    private static final NetworkQualityHelper INSTANCE = new NetworkQualityHelper();

    private NetworkQualityHelper() {
    }

    public static NetworkQualityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Stops the periodic quality report; listeners get no more results until it starts again.
     */
    public void stopListening() {
        NetworkQualityReport.getInstance().stopReport();
    }
}
