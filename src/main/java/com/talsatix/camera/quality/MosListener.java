/*
 * Callback through which NetworkQualityReport delivers a value from each received
 * StatisticsProviderInfo.
 */
package com.talsatix.camera.quality;

public interface MosListener {
	public void onMosReceived(float mosValue);
}
