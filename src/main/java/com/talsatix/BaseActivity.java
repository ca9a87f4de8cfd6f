package com.talsatix;

/**
 * Base for screens; both visibility hooks default to no-ops, so subclasses override only what they
 * need.
 */
public abstract class BaseActivity extends BaseListenerSwitcher {

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onScreenShown() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onScreenHidden() {
    }
}
