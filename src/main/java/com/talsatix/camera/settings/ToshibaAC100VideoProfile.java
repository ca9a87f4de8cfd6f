/*
 * Declares nothing; inherits BaseVideoProfile's behavior: no rotation needed, value 0.
 */
package com.talsatix.camera.settings;

public final class ToshibaAC100VideoProfile extends BaseVideoProfile {
}
