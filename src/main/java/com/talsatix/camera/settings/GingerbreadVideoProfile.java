/*
 * Empty BaseVideoProfile subclass that other profiles extend; reports no rotation, 0.
 */
package com.talsatix.camera.settings;

public class GingerbreadVideoProfile extends BaseVideoProfile {
}
