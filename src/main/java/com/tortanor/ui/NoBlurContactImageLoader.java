/*
 * A ContactImageLoader variant that never blurs; it shows the picture in the background view while
 * hiding the avatar, and looks in the cache when given no bitmap. Its constructor takes the avatar
 * view before the background view and passes them on in the parent's order.
 */
package com.tortanor.ui;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.talsatix.Buddy;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ui.AvatarView;

public final class NoBlurContactImageLoader extends ContactImageLoader {
    public NoBlurContactImageLoader(Buddy buddy, ImageView avatarView, ImageView backgroundView) {
        super(buddy, backgroundView, avatarView);
    }

    @Override
    protected final boolean displayBitmap(Bitmap bitmap) {
        return this.applyBitmap(bitmap);
    }

    @Override
    protected final boolean applyBitmap(@Nullable Bitmap bitmap) {
        if (bitmap == null && backgroundView != null) {
            bitmap = this.cache.getContactBitmap(this.buddy.getUserId());
        }

        if (bitmap != null && backgroundView != null) {
            if (this.avatarView != null) {
                this.avatarView.setVisibility(View.GONE);
            }

            this.backgroundView.setImageBitmap(bitmap);
        }

        if (this.avatarView != null) {
            if (this.avatarView instanceof AvatarView && FeatureConfig.getBoolean2("featureEnable_named_avatar")) {
                ((AvatarView) this.avatarView).updateImageOrName(bitmap, this.buddy.getName());
            } else if (bitmap != null) {
                this.avatarView.setImageBitmap(bitmap);
            } else {
                // False only when there is an avatar view, the named avatar is off and no bitmap
                // was found.
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    @Override
    protected final boolean shouldBlurBackground() {
        return false;
    }
}
