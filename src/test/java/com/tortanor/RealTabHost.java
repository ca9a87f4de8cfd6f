package com.tortanor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost (and its tab specs) run their own code, as on a device: Robolectric's built-in
 * shadows keep tabs in lists of their own and look the tab strip up in the activity's window, so a
 * TabHost in a popup (the emoji keyboard) had no tab strip. Registered for every test in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab spec's own code: its indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
