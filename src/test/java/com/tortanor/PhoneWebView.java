package com.tortanor;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A phone's web view takes the frame its layout gives it (its provider sets it): Robolectric's
 * provider sets none, so every web view stayed 0 × 0. Registered for every test in
 * robolectric.properties.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = view.getLeft() != left || view.getTop() != top || view.getRight() != right || view.getBottom() != bottom;
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
        return changed;
    }
}
