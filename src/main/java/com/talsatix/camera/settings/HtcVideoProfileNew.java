/*
 * Declares nothing; its final inherited methods give rotation needed with 90.
 */
package com.talsatix.camera.settings;

public final class HtcVideoProfileNew extends HtcVideoProfile {
}
