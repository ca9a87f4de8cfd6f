package com.ixroto.mobile.api.utilities;

/**
 * The two video views of a call.
 */
public enum VideoViewType {
    LOCAL,
    REMOTE
}
