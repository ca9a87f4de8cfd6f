/*
 * A read-only view of a profile entry's device, name, OS version and timestamp that can be ordered
 * against other entries.
 */
package com.ixroto.kandy.api.services.profile;

public interface ProfileKey extends Comparable<ProfileKey>, com.ixroto.kandy.api.services.j.WebSessionInfo {

    String getDeviceName();

    String getDeviceId();

    String getName();

    String getOsVersion();

    String getTimestamp();

}
