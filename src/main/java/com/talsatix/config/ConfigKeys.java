/*
 * Holds the string names used as JSON field names and preference keys across the configuration
 * code, grouped loosely into device and account settings, group and profile data, admin
 * credentials and client version reporting. Several entries share one value under different names,
 * so changing one of a pair does not change the other.
 */
package com.talsatix.config;

import android.support.annotation.NonNull;

public final class ConfigKeys {

    /**
     * Device and account keys in snake case, unlike the camel-case variants further down such as
     * deviceNameAltKey and deviceIdKey.
     */
    public static @NonNull String deviceNameKey = "device_name";
    public static @NonNull String nativeDeviceIdKey = "native_device_id";
    public static @NonNull String receiveGroupCallsKey = "device_receive_group_calls";
    public static @NonNull String maxAllowedDevicesKey = "max_allowed_devices_for_account";
    public static @NonNull String activeDevicesKey = "active_devices_for_account";
    public static @NonNull String maxConcurrentCallsKey = "max_concurrent_calls";
    public static @NonNull String outCallAvailableKey = "is_out_call_available";
    public static @NonNull String accountNameKey = "account_name";

    public static @NonNull String devicesKey = "devices";
    /**
     * Two spellings of the group identifier field, kept as separate keys.
     */
    public static @NonNull String groupIdKey = "group_id";
    public static @NonNull String groupIdCamelKey = "groupId";
    public static @NonNull String groupTypeKey = "group_type";

    /**
     * Profile and presence section names; showPresenceKey is camel case while userShowPresenceKey
     * below is snake case.
     */
    public static @NonNull String showPresenceKey = "showPresence";
    public static @NonNull String profilesKey = "profiles";
    public static @NonNull String userKey = "user";
    public static @NonNull String deviceKey = "device";
    public static @NonNull String groupsKey = "groups";
    public static @NonNull String familyKey = "family";

    public static @NonNull String srcUserKey = "srcUser";
    public static @NonNull String dstUserKey = "dstUser";
    /**
     * Same value as nativeDeviceIdKey.
     */
    public static @NonNull String nativeDeviceIdAltKey = "native_device_id";

    public static @NonNull String adminUserIdKey = "adminUserId";
    public static @NonNull String adminPasswordKey = "adminPassword";
    public static @NonNull String messageKey = "message";
    public static @NonNull String errorKey = "error";
    public static @NonNull String versionKey = "version";

    public static @NonNull String shaPasswordKey = "SHA_password";
    public static @NonNull String passwordKey = "password";
    public static @NonNull String osKey = "os";

    public static @NonNull String idKey = "id";
    public static @NonNull String userIdKey = "userId";
    /**
     * userIdKey and userIdSnakeKey differ only in spelling style, as do deviceIdKey and
     * deviceIdSnakeKey below.
     */
    public static @NonNull String userIdSnakeKey = "user_id";
    public static @NonNull String userPasswordKey = "userPassword";
    public static @NonNull String registeredUserKey = "registered_user";
    public static @NonNull String genericKey = "key";

    public static @NonNull String appVersionKey = "appVersion";
    public static String configVersionKey = "configVersion";
    public static @NonNull String deviceTypeKey = "deviceType";
    public static @NonNull String deviceNameAltKey = "deviceName";
    public static @NonNull String appTypeKey = "appType";
    public static @NonNull String envKey = "env";

    public static @NonNull String countryCodeKey = "countryCode";
    public static @NonNull String deviceSubTypeKey = "deviceSubType";
    public static @NonNull String deviceIdKey = "deviceId";
    public static @NonNull String countryPrefixKey = "countryPrefix";
    /**
     * Duplicate of the value of configVersionKey under a second name.
     */
    public static @NonNull String configVersionAltKey = "configVersion";
    public static @NonNull String brandKey = "brand";
    public static @NonNull String userNameKey = "user_name";
    public static @NonNull String userImageUriKey = "user_image_uri";
    public static @NonNull String userShowPresenceKey = "user_show_presence";
    /**
     * Snake-case form of deviceIdKey.
     */
    public static @NonNull String deviceIdSnakeKey = "device_id";
}
