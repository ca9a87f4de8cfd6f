/*
 * Finds a contact's picture for an avatar view and a background view, and picks the source by
 * buddy type. An AlienContact uses a cached bitmap or a cache download by device contact id, and a
 * GsmContact uses a background load by contact id. Any other buddy first has its device contact id
 * looked up by phone, then gets that same load. Bitmaps pass through displayBitmap and
 * applyBitmap, which subclasses override. When nothing is found, loadImageByContactId falls back
 * to the download and the named avatar.
 */
package com.tortanor.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.talsatix.AlienContact;
import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.fring2Libs.IContactsLoader;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.addressbook.ImageDownloader;

public class ContactImageLoader {
    protected final Buddy buddy;
    protected final ImageView avatarView;
    protected final ImageView backgroundView;
    @Nullable
    protected ImageDownloader cache;

    public ContactImageLoader(Buddy buddy, ImageView backgroundView, ImageView avatarView) {
        KandyApplication.getInstance();
        this.cache = KandyApplication.getSharedConfig();
        this.buddy = buddy;
        this.backgroundView = backgroundView;
        this.avatarView = avatarView;
    }

    public final void loadImage() {
        if (buddy instanceof AlienContact) {
            Bitmap bitmap = cache.getContactBitmap(buddy.getUserId());
            if (bitmap != null) {
                displayBitmap(bitmap);
            } else {
                loadImageByContactId(((AlienContact) buddy).getDeviceContactId());
            }
        } else {
            if (buddy instanceof GsmContact) {
                // Returns at once; the image appears later from the task's onPostExecute.
                new LoadContactImageTask().execute(new Long[]{((GsmContact) buddy).getContactId()});
                return;
            }
            (new DeviceContactIdTask()).execute();
        }
    }

    /**
     * Does nothing when the buddy already has a photo; otherwise it shows the named avatar when
     * that feature is on and, for an id of zero or more, asks the cache to fill the avatar view.
     */
    private void loadImageByContactId(long contactId) {
        if (buddy != null && avatarView != null) {
            Bitmap photo = buddy.getPhoto();
            if (photo == null) {
                if (avatarView instanceof AvatarView && FeatureConfig.getBoolean2("featureEnable_named_avatar")) {
                    ((AvatarView) avatarView).updateImageOrName(photo, buddy.getName());
                }
                // Negative ids, such as the -1 that DeviceContactIdTask returns when no contact
                // was found, skip the download.
                if (contactId >= 0L) {
                    cache.displayContactImage(Long.toString(contactId), buddy.getUserId(), avatarView);
                }
            }
        }
    }

    /**
     * Returns whether a bitmap was shown; a false result makes LoadContactImageTask fall back to
     * loadImageByContactId.
     */
    protected boolean displayBitmap(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            applyBitmap(bitmap);
        }
        return bitmap != null;
    }

    protected boolean shouldBlurBackground() {
        return FeatureConfig.getBoolean2("contacts_blurCallBackgroundImage");
    }

    /**
     * The avatar gets the bitmap only when both contact images are enabled, while the background
     * gets it either directly or later through a ContactImageBlurThread.
     */
    protected boolean applyBitmap(@NonNull Bitmap bitmap) {
        if (avatarView != null && FeatureConfig.getBoolean2("contacts_useBothContactImages")) {
            avatarView.setImageBitmap(bitmap);
            avatarView.setVisibility(View.VISIBLE);
        }

        if (backgroundView != null) {
            if (shouldBlurBackground()) {
                // Created on the calling thread, which needs a Looper, so the blur result is
                // posted back to that thread.
                Handler handler = new Handler();
                (new ContactImageBlurThread(this, bitmap, handler)).start();
            } else {
                LogManager.logger.debug("ContactImageLoadersetLargeUserImage: " + bitmap.toString());
                backgroundView.setImageBitmap(bitmap);
            }
        }

        return true;
    }

    public final void showDefaultImage() {
        if (avatarView != null) {
            if (avatarView instanceof AvatarView && FeatureConfig.getBoolean2("featureEnable_named_avatar")) {
                ((AvatarView) avatarView).updateImageOrName(null, buddy.getName());
            } else {
                avatarView.setImageResource(R.drawable.call_screen_avatar);
            }
        }

        if (backgroundView != null) {
            backgroundView.setImageResource(R.drawable.active_call_main_bg);
        }

    }

    private final class LoadContactImageTask extends AsyncTask {
        Long contactId;

        @Override
        @Nullable
        protected final Object doInBackground(Object[] ids) {
            // Kept for onPostExecute, which passes it to loadImageByContactId if nothing could be
            // shown.
            contactId = ((Long[]) ids)[0];
            if (contactId >= 0L) {
                KandyApplication.getInstance();
                // Tries the shared cache first, then the contacts loader's large image; when
                // background blur is enabled it falls back to the regular contact image.
                Bitmap photo = KandyApplication.getSharedConfig().getContactBitmap(contactId.longValue());
                IContactsLoader bitmap = (new ExtensionsLoader()).getContactsLoader();
                if (photo != null) {
                    LogManager.logger.debug("ContactImageLoader.GetDeviceContactId:doInBackground:  found photo");
                    return photo;
                } else {
                    photo = bitmap.loadContactLargeImage(KandyApplication.getInstance().getContentResolver(), contactId);
                    if (photo == null && shouldBlurBackground()) {
                        return bitmap.loadContactImage(KandyApplication.getInstance().getContentResolver(), contactId);
                    }

                    return photo;
                }
            } else {
                // A negative id returns null, so onPostExecute falls back to loadImageByContactId,
                // which then skips the download for that id.
                LogManager.logger.warn("GetBuddysLargeImage:getBitmap cant get image for contact with no native contact ID");
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!displayBitmap((Bitmap) result)) {
                loadImageByContactId(contactId);
            }

        }
    }

    private final class DeviceContactIdTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Resolves the device contact from the user id's name, treated as a phone number, and
            // the buddy's name; -1 marks a failed lookup.
            if (buddy != null && buddy.getUserId() != null) {
                return ContactLookupHelper.getDeviceContactIdByPhone(buddy.getUserId().getName(), buddy.getName());
            }
            LogManager.logger.error("ContactImageLoader.GetDeviceContactId:doInBackground:  mBuddy = " + buddy
                    + " mBuddy.getUserId() = " + (buddy != null ? buddy.getUserId() : null));
            return -1L;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Long contactId = (Long) result;
            // -1 goes straight to loadImageByContactId, where the negative id leaves only the
            // named-avatar step.
            if (contactId != -1L) {
                (new LoadContactImageTask()).execute(new Long[]{contactId});
            } else {
                loadImageByContactId(contactId);
            }
        }
    }
}
