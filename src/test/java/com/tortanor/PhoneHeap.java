package com.tortanor;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * A phone's native heap, which the gallery sizes its picture cache from: Robolectric answers 0,
 * and a cache of no size cannot be made. Registered for every test in robolectric.properties.
 */
@Implements(Debug.class)
public class PhoneHeap extends ShadowDebug {

    @Implementation
    protected static long getNativeHeapSize() {
        return 64L * 1024 * 1024;
    }
}
