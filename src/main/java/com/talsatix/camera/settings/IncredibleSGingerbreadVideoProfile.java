/*
 * Empty HtcVideoProfile subclass; rotation needed and 90 for any facing.
 */
package com.talsatix.camera.settings;

public final class IncredibleSGingerbreadVideoProfile extends HtcVideoProfile {
}
