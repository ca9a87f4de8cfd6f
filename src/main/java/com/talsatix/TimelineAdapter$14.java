package com.talsatix;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.talsatix.event.TimelineEvent;
import com.talsatix.ui.AsyncViewUpdater;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.addressbook.BitmapLruCache;

/**
 * Anonymous class created from AsyncViewUpdater
 */
final class TimelineAdapter$14 extends AsyncViewUpdater {
    final TimelineAdapter this$0;
    final TimelineEvent event;
    final BitmapLruCache cache;
    final String key;

    TimelineAdapter$14(TimelineAdapter adapter, TimelineEvent event, BitmapLruCache bitmapLruCache, String str) {
        this.this$0 = adapter;
        this.event = event;
        this.cache = bitmapLruCache;
        this.key = str;
    }

    @Override
    public final void applyValue(@NonNull View view, Object value) {
        ((AvatarView) view).updateImageOrName((Bitmap) value, this.event.getDisplayName3());
    }

    @Override
    @Nullable
    public final Object loadValue() {
        // Stores the loaded avatar in cache under key before returning it for applyValue.
        UserId userId = this.event.getUserId2();
        this.event.getDisplayName3();
        Bitmap avatar = TimelineAdapter.loadContactImage(userId);
        this.cache.put(this.key, avatar);
        return avatar;
    }
}
