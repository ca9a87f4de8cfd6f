package com.ixroto.mobile.api.utilities;

/**
 * Screen positions in clockwise order. (ordinal + 1) * 90 gives the camera angle.
 */
public enum ScreenOrientation {
    LANDSCAPE_LEFT,
    PORTRAIT_UPSIDE_DOWN,
    LANDSCAPE_RIGHT,
    PORTRAIT
}
