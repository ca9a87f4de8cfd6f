/*
 * Sets video quality to VIDEO_HIGH_QUALITY, keeping it in a static field and saving its enum name
 * under "video_quality" in start preferences with a synchronous commit.
 */
package com.talsatix.camera.settings;

import android.content.SharedPreferences;

import com.talsatix.CallManager;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class VideoUtils {
    /**
     * In-memory copy only; it is lost when the process ends, while the preference remains.
     */
    private static CallManager.VideoMode sessionQuality;

    public static void setVideoQualityHigh() {
        CallManager.VideoMode quality = CallManager.VideoMode.VIDEO_HIGH_QUALITY;
        LogManager.logger.info("VideoUtils:setVideoSessionQuality " + quality);
        sessionQuality = quality;
        SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        editor.putString("video_quality", quality.name());
        editor.commit();
    }
}
