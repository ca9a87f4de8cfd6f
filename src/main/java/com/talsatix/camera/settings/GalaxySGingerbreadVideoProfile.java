/*
 * Declares nothing; inherits no rotation and value 0 through SamsungGingerbreadVideoProfile.
 */
package com.talsatix.camera.settings;

public final class GalaxySGingerbreadVideoProfile extends SamsungGingerbreadVideoProfile {
}
