package com.ixroto.kandy.api;

/**
 * Settings of the Kandy SDK.
 */
public interface SdkSettings {

    /**
     * Set the autoReconnect setting.
     *
     * @param autoReconnect If true then autoReconnect is enabled
     */
    void setAutoReconnect(boolean autoReconnect);

    /**
     * Getter for the stored API key.
     *
     * @return The stored API key
     */
    String getApiKey();

    /**
     * Setter for the stored API key.
     *
     * @param apiKey The key to store
     */
    void setApiKey(String apiKey);

    /**
     * Getter for the stored API Secret.
     *
     * @return The stored API Secret
     */
    String getApiSecret();

    /**
     * Setter for the stored API Secret.
     *
     * @param apiSecret The Secret to store
     */
    void setApiSecret(String apiSecret);

    /**
     * @return if true then call termination push is enabled
     */
    boolean isCallTerminationPushEnabled();

    /**
     * @return if true then the connection is secure
     */
    boolean isSecure();

    /**
     * Set whether the SDK is enabled.
     *
     * @param sdkEnabled
     */
    void setSdkEnabled(boolean sdkEnabled);

    /**
     * Set the call termination push setting.
     *
     * @param enabled
     */
    void setCallTerminationPushEnabled(boolean enabled);

    /**
     * Set the cache setting.
     *
     * @param cache
     */
    void setCache(boolean cache);

    /**
     * Set the "notify" setting.
     *
     * @param notify True if notify is on
     */
    void setNotify(boolean notify);

    /**
     * Undocumented here; its effect is defined only by the implementing class.
     */
    void reset();

    /**
     * No Javadoc; the meaning of the argument is left to the implementing class.
     */
    void setSecure(boolean set);

    /**
     * The app's version name, sent at login as app_version; null if the package can't be read.
     */
    default String getAppVersion() {
        android.content.Context context = Kandy.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
