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
     * The view is reached through this listener's fragment field.
     */
    private final UserMenuFragment.PhotoUpdatedListener fragmentRef;
    private final Bitmap               avatarBitmap;


    AvatarUpdater(final UserMenuFragment.PhotoUpdatedListener fragmentRef, final Bitmap avatarBitmap) {
        this.fragmentRef = fragmentRef;
        this.avatarBitmap = avatarBitmap;
    }


    /**
     * This touches views, so it must run on the UI thread. mainIcon must carry RelativeLayout
     * params or the cast fails.
     */
    @Override
    public final void run() {
        final UserMenuFragment.PhotoUpdatedListener fragmentRef = this.fragmentRef;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentRef.fragment.mainIcon.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, -1);
        fragmentRef.fragment.mainIcon.setLayoutParams(params);
        fragmentRef.fragment.mainIcon.setImageBitmap(avatarBitmap);
        fragmentRef.fragment.mainIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
