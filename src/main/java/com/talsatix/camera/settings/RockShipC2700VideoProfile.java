/*
 * Empty GingerbreadVideoProfile subclass, so it returns no rotation and 0.
 */
package com.talsatix.camera.settings;

public final class RockShipC2700VideoProfile extends GingerbreadVideoProfile {
}
