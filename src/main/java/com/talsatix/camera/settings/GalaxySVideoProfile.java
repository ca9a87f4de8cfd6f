/*
 * Empty subclass; behaves exactly like BaseVideoProfile: no rotation, value 0.
 */
package com.talsatix.camera.settings;

public final class GalaxySVideoProfile extends BaseVideoProfile {
}
