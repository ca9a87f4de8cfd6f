package com.talsatix;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.event.ChatMessage;
import com.talsatix.log.LogManager2;
import com.talsatix.ui.AsyncViewUpdater;

import java.io.File;

/**
 * Anonymous class created from AsyncViewUpdater
 */
final class TimelineAdapter$5 extends AsyncViewUpdater {
    final TimelineAdapter this$0;
    final ChatMessage message;
    final TimelineAdapter.ThumbnailProvider thumbnailProvider;

    TimelineAdapter$5(TimelineAdapter timelineAdapter, ChatMessage chatMessage, TimelineAdapter.ThumbnailProvider thumbnailProvider) {
        this.this$0 = timelineAdapter;
        this.message = chatMessage;
        this.thumbnailProvider = thumbnailProvider;
    }

    @Override
    public final void applyValue(View view, Object object) {
        ImageView imageView = (ImageView) view;
        Bitmap bitmap = (Bitmap) object;
        LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap  update thumbnail view");
        this.thumbnailProvider.showThumbnail(imageView, bitmap);
    }

    @Override
    @Nullable
    public final Object loadValue() {
        KandyApplication.getInstance().getImManager();
        ImageLoader.ImageCache imageCache = ChatManager.getImageCache();
        ChatMessageItem content = this.message.getContent();
        String folder = ChatManager.getUserFolder(this.message.getUserId().getName());
        Bitmap thumbnail = this.thumbnailProvider.getCachedThumbnail();
        // A cached thumbnail is written to disk once and its path is kept in content.thumbNailUri.
        // Without one, the placeholder is returned and nothing is cached or stored.
        if (thumbnail != null) {
            LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap new thumbnail bitmap");
            boolean updateDb;
            File thumbnailFile = ChatManager.getThumbnailFile(this.message.getUuid(), folder);
            // If the file is missing, it is saved and the new path recorded. If it exists at the
            // recorded path, nothing is stored. If it exists at another path, only the path is
            // updated.
            if (!thumbnailFile.exists()) {
                LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap  saving thumbnail");
                KandyApplication.getInstance().getImManager();
                content.thumbNailUri = ChatManager.saveThumbnail(this.message.getUuid(), thumbnail, folder);
                updateDb = true;
            } else if (thumbnailFile.getAbsolutePath().equals(content.thumbNailUri)) {
                updateDb = false;
            } else {
                LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap  thumbnail path update only");
                content.thumbNailUri = thumbnailFile.getAbsolutePath();
                updateDb = true;
            }
            // Cached under the final thumbNailUri, so lookups by that path find this bitmap.
            imageCache.putBitmap(content.thumbNailUri, thumbnail);

            // The database write goes to the executor, so this method does not wait for it.
            if (updateDb) {
                LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap  update thumbnail in DB");
                this$0.executor.execute(new TimelineAdapter$5$1(this, content));
            }
        } else {
            LogManager2.logger.debug("TimeLineAdapter:getThumbnailBitmap  using thumbnail placeholder");
            thumbnail = this.message.getCorruptedFileBitmap();
        }
        return thumbnail;
    }
}
