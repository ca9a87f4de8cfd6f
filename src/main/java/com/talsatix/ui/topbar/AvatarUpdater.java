/*
 * Runnable that shows an avatar bitmap in the fragment's main icon, adjusting its layout rule and
 * scale type first. Its run() touches views, so it must run on the UI thread.
 */
package com.talsatix.ui.topbar;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Sets the user's avatar bitmap on the main icon of UserMenuFragment.
 */
final class AvatarUpdater implements Runnable
{
    /**
     * The fragment whose profile icon shows the avatar.
     */
    private final UserMenuFragment fragmentRef;
    /**
     * Bitmap placed into the icon when run() executes.
     */
    private final Bitmap               avatarBitmap;


    AvatarUpdater(final UserMenuFragment fragmentRef, final Bitmap avatarBitmap) {
        this.fragmentRef = fragmentRef;
        this.avatarBitmap = avatarBitmap;
    }


    @Override
    public final void run() {
        final UserMenuFragment fragmentRef = this.fragmentRef;
        // The cast requires mainIcon's parent to be a RelativeLayout. Any other parent throws
        // ClassCastException here.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentRef.mainIcon.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, -1);
        // Passing the params back makes the icon request a new layout, so the changed ABOVE rule
        // takes effect.
        fragmentRef.mainIcon.setLayoutParams(params);
        fragmentRef.mainIcon.setImageBitmap(avatarBitmap);
        // CENTER_CROP fills the whole icon and crops whatever overflows, instead of letterboxing.
        fragmentRef.mainIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
