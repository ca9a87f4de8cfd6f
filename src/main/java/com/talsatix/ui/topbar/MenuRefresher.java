/*
 * Runnable whose run() only calls hideProgress() on the fragment it was built with.
 */
package com.talsatix.ui.topbar;

final class MenuRefresher implements Runnable
{
    private final UserMenuFragment fragmentRef;


    MenuRefresher(final UserMenuFragment fragmentRef) {
        this.fragmentRef = fragmentRef;
    }


    @Override
    public final void run() {
        fragmentRef.hideProgress();
    }
}
