package com.tortanor.ui.chat;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as Android runs it. Robolectric's own shadow looks a TabHost's tab strip up in the
 * activity's window, and a TabHost in a popup (the chat's emoji keyboard) has none there, so the
 * chat screen would fail to open under it.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs as Android keeps them (Robolectric's keep their indicators to themselves). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
