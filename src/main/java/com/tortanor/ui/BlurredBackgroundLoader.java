package com.tortanor.ui;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.talsatix.Buddy;

/**
 * Loads the far end's photo as the blurred background of the call screen, whatever
 * "contacts_blurCallBackgroundImage" says; used once the call is active.
 */
public final class BlurredBackgroundLoader extends ContactImageLoader {

    public BlurredBackgroundLoader(Buddy buddy, ImageView backgroundView, @Nullable ImageView avatarView) {
        super(buddy, backgroundView, avatarView);
    }

    public void load() {
        loadImage();
    }

    @Override
    protected boolean shouldBlurBackground() {
        return true;
    }
}
