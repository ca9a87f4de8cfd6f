/*
 * Declares nothing; two other profiles extend it, all reporting no rotation, 0.
 */
package com.talsatix.camera.settings;

public class SamsungGingerbreadVideoProfile extends GingerbreadVideoProfile {
}
