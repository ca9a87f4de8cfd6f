/*
 * Feeds a grid with the device's photos and videos, each cell showing a thumbnail and, for videos,
 * a duration label. Construction schedules a background loader that queries MediaStore, drops rows
 * whose files are missing and merges the image and video arrays into mediaList. It then calls the
 * OnDataLoadedListener on the UI thread. When live preview is on, slot 0 of mediaList holds null
 * and getView fills it with a LivePreviewButton. Thumbnails come from the shared Volley memory
 * cache or from per-cell AsyncTasks that write back to it, tracked in loadingTasks so a recycled
 * cell can cancel its earlier load.
 */
package com.talsatix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixroto.kandy.port.thumbnail.ThumbnailHelper;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.LivePreviewButton;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.chat.wallpaper.VolleyManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dto.MediaDTO;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;
import com.talsatix.util.PermissionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryImageAdapter extends BaseAdapter {

    /**
     * Only stored in viewMode and returned by getViewMode; loadMediaList here does not read it.
     */
    public enum GalleryFilter {
        VIDEO_AND_IMAGES, VIDEO_ONLY, IMAGES_ONLY

    }

    private Context context;

    /**
     * Set by the background loader to the size of mediaList, including the placeholder slot when
     * live preview is on.
     */
    protected int mediaCount;

    /**
     * Unassigned until MediaListLoader finishes; holds a null first entry when showLivePreview is
     * true.
     */
    public Vector<MediaDTO> mediaList;

    ExecutorService executor;

    /**
     * Cached view references for one recycled grid cell, stored as that cell's tag.
     */
    public final class ViewHolder {

        public ImageView thumbImage;

        ImageView videoIndicator;

        TextView videoLength;

        ProgressBar progressBar;

    }

    /**
     * Runs loadMediaList off the UI thread and then calls the listener back on it; started once
     * from init.
     */
    private final class MediaListLoader extends AsyncTask<Void, Void, Void> {

        @Override
        @Nullable
        protected Void doInBackground(Void... params) {
            mediaList = loadMediaList();
            mediaCount = getMediaList().size();
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the listener sees mediaList already
         * assigned.
         */
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onDataLoaded(GalleryImageAdapter.this);
            }
        }

    }

    /**
     * Pairs a cell holder with the position it was bound to; passed as the only argument of
     * VideoLengthTask.
     */
    private final class VideoLengthArgs {
        public ViewHolder holder;

        public int position;

        public VideoLengthArgs(ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;

        }

    }

    /**
     * Fills a video cell's duration label from the file's metadata off the UI thread.
     */
    private final class VideoLengthTask extends AsyncTask<VideoLengthArgs, Void, String> {

        ViewHolder holder;

        int position;

        @Override
        protected String doInBackground(VideoLengthArgs... params) {

            return getVideoLength(params);
        }

        /**
         * Reads the duration in milliseconds for the file path in description and formats it; any
         * failure leaves the default 00:00.
         */
        private String getVideoLength(VideoLengthArgs... params) {
            holder = params[0].holder;
            position = params[0].position;
            String videoLength = "00:00";
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getMediaList().get(position).description);
                String time = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A file without a duration entry keeps 00:00.
                if (time != null) {
                    long timeSecs = Long.parseLong(time);
                    videoLength = ChatMessageItem.formatDuration(timeSecs);
                }
                return videoLength;

            } catch (Exception ex) {
                LogManager.logger
                        .debug("GalleryImageAdapter.CalculteVideoLengthTask:doInBackgrounderror calculating video length");
                return videoLength;
            } finally {
                // The retriever is released whether or not reading succeeded, and a failing
                // release is ignored.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(String videoLength) {

            // Skips the write when the holder has been rebound to another position since the task
            // started.
            if (!Integer.valueOf(position).equals(holder.thumbImage.getTag())) {
                return;
            }
            holder.videoLength.setText(videoLength);
            holder.videoLength.setVisibility(View.VISIBLE);
        }

    }

    private LayoutInflater inflater;

    /**
     * Called once the background media load finishes; may be null.
     */
    private OnDataLoadedListener listener;

    @Nullable
    private ImageLoader.ImageCache thumbnailCache;

    @Nullable
    private LivePreviewButton livePreviewButton;

    protected GalleryFilter viewMode = GalleryFilter.VIDEO_AND_IMAGES;

    /**
     * Read from FeatureConfig when the adapter is built; when true, position 0 is the live preview
     * cell.
     */
    protected boolean showLivePreview = FeatureConfig
            .getBoolean("feature_show_live_camera_preview");

    /**
     * Thumbnail tasks keyed by row id string; a later request for the same id replaces the entry.
     */
    @NonNull
    HashMap<String, AsyncTask<Void, Void, Bitmap>> loadingTasks = new HashMap<String, AsyncTask<Void, Void, Bitmap>>();

    MediaListLoader listLoader;

    public final GalleryFilter getViewMode() {
        return viewMode;
    }

    public interface OnDataLoadedListener {

        void onDataLoaded(GalleryImageAdapter galleryAdapter);

    }

    public GalleryImageAdapter(Context context, OnDataLoadedListener listener) {
        init(null, context, listener);
    }

    public GalleryImageAdapter(UserId buddyId, Context context, OnDataLoadedListener listener) {
        init(buddyId, context, listener);
    }

    /**
     * Shared by both constructors: stores the context and listener, caches the inflater, schedules
     * the media load and takes the thumbnail cache.
     */
    protected void init(UserId buddyId, Context context, OnDataLoadedListener listener) {

        this.context = context;
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Posting to the UI handler means the AsyncTask is created and executed on the main
        // thread, as AsyncTask.execute expects, wherever the adapter is built.
        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                listLoader = new MediaListLoader();
                listLoader.execute();
            }
        });

        this.thumbnailCache = VolleyManager.getInstance().getMemoryImageCache();
        // Two worker threads for thumbnail loads, used only when AppConfig.useThreadPoolExecutor is
        // set.
        executor = Executors.newFixedThreadPool(2);
    }

    /**
     * Includes the placeholder slot when live preview is on.
     */
    @Override
    public int getCount() {
        return getMediaList().size();
    }

    @Override
    @Nullable
    public Object getItem(int position) {
        // Position 0 in live preview mode yields the button view, which stays null until getView
        // has built it.
        if (getItemViewType(position) == 0) {
            return livePreviewButton;

        } else {
            return getMediaList().get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is the live preview button and type 1 a media cell.
        return 2;
    }

    protected Vector<MediaDTO> getMediaList() {
        return mediaList;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only with showLivePreview true, is type 0; with the feature off,
        // index 0 is an ordinary media item.
        if (showLivePreview) {
            if (position == 0) {
                return 0;
            }
        }
        return 1;
    }

    @Nullable
    @Override
    public View getView(final int position, @Nullable View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        switch (type) {

            case 0:

                // The button comes from LivePreviewButton.getInstance and is kept; convertView is
                // not used for this type.
                if (livePreviewButton == null) {
                    livePreviewButton = LivePreviewButton.getInstance(context, inflater);
                }
                return livePreviewButton;

            case 1:

                final ViewHolder holder;

                // A fresh cell inflates galleryitem and stores a new holder as its tag, while a
                // recycled cell reuses its holder.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.galleryitem, null);
                    holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
                    holder.videoIndicator = (ImageView) convertView.findViewById(R.id.videoIndicator);
                    holder.videoLength = (TextView) convertView.findViewById(R.id.videoLength);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The position tag lets VideoLengthTask detect that the cell was rebound before
                // its result arrived.
                holder.thumbImage.setTag(position);

                MediaDTO mediaDTO = getMediaList().get(position);
                // dto.id holds the MIME type read from the cursor, so a value starting with video
                // marks a video row.
                if (mediaDTO.id.startsWith("video")) {
                    holder.videoIndicator.setVisibility(View.VISIBLE);
                    holder.videoLength.setVisibility(View.VISIBLE);
                    holder.videoLength.setVisibility(View.GONE);
                    // The duration task runs only on API level 10 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        VideoLengthTask task = new VideoLengthTask();
                        task.execute(new VideoLengthArgs(holder, position));
                    }
                } else {

                    holder.videoIndicator.setVisibility(View.GONE);
                    holder.videoLength.setVisibility(View.GONE);
                }

                // The thumbnail stays hidden behind the progress bar until bindThumbnail swaps
                // them.
                holder.thumbImage.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                try {
                    final ImageView thumb = holder.thumbImage;
                    final WeakReference<ImageView> imageRef = new WeakReference<ImageView>(thumb);

                    final ProgressBar progress = holder.progressBar;

                    final MediaDTO dto = getMediaList().get(position);

                    int mediaType = dto.mediaType;

                    // The progress bar tag remembers the row id this cell last loaded. If the cell
                    // now shows a different id, the task registered under the old id is cancelled.
                    // Example: a cell recycled from id 42 to id 57 cancels loadingTasks entry 42,
                    // then retags to 57.
                    if (holder.progressBar.getTag() != null && mediaType > 0) {
                        if (!((String) holder.progressBar.getTag()).equals(Integer
                                .toString(mediaType))) {
                            // kill previous task of past view
                            AsyncTask<Void, Void, Bitmap> oldTask = loadingTasks
                                    .get(holder.progressBar.getTag());
                            if (oldTask != null) {
                                oldTask.cancel(true);
                            }
                        }
                    }
                    holder.progressBar.setTag(Integer.toString(mediaType));

                    // The key matches saveThumbnail: the id string for a positive id, otherwise
                    // the content URI string. No key means a cache miss.
                    Bitmap tmpThumb = null;
                    if (mediaType > 0) {
                        tmpThumb = thumbnailCache.getBitmap(Integer.toString(mediaType));
                    } else if (dto.uri != null) {
                        tmpThumb = thumbnailCache.getBitmap(dto.uri.toString());
                    }

                    final Bitmap storedThumb = tmpThumb;
                    // A cache hit binds at once without starting a task.
                    if (storedThumb != null) {
                        ImageView img = imageRef.get();
                        bindThumbnail(storedThumb, img, progress, dto);
                    } else {

                        // Loads in the background, caches any non-null bitmap, then binds unless
                        // cancelled; a null result still binds and shows the corrupted-file icon.
                        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                            @Nullable
                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                return loadThumbnail(dto);
                            }

                            @Override
                            protected void onPostExecute(@Nullable Bitmap result) {
                                super.onPostExecute(result);
                                if (result != null) {
                                    saveThumbnail(dto, result);
                                }
                                if (!isCancelled() && imageRef != null) {
                                    bindThumbnail(result, imageRef.get(), progress, dto);
                                }
                            }
                        };
                        // Registered under the current id so a later rebinding of this cell can
                        // cancel it.
                        loadingTasks.put(Integer.toString(mediaType), task);

                        if (AppConfig.useThreadPoolExecutor) {
                            task.executeOnExecutor(executor);
                        } else {
                            task.execute();
                        }
                    }
                } catch (Throwable t) {
                    // An error while binding is only logged, and the cell is returned as it
                    // stands, progress bar included.
                    LogManager.logger.warn("GalleryImageAdapter:getView" + t.getStackTrace());
                }

                break;

            default:
                return null;
        }

        return convertView;

    }

    /**
     * Uses the same key rule as the lookup in getView, so the next bind of this row hits the
     * cache.
     */
    public final void saveThumbnail(@NonNull MediaDTO dto, Bitmap result) {
        // store for next time
        int mediaType = dto.mediaType;
        if (mediaType > 0) {
            thumbnailCache.putBitmap(Integer.toString(mediaType), result);
        } else if (dto.uri != null) {
            thumbnailCache.putBitmap(dto.uri.toString(), result);
        }
    }

    @Nullable
    private Bitmap loadThumbnail(@NonNull MediaDTO dto) {
        Bitmap tmp = null;

        if (dto.id.startsWith("image")) {
            int rotation = 0;
            try {
                tmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), dto.mediaType,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (tmp == null) {

                    if (dto.displayName != null) {
                        tmp = BitmapFactory.decodeFile(dto.displayName);
                    }

                    if (tmp == null && dto.uri != null) {

                        tmp = ThumbnailHelper.getInstance().getImageThumbnail(dto.uri);
                        KandyApplication.getInstance().getAppContext();
                        // Rotation is looked up only for the ThumbnailHelper fallback; bitmaps
                        // from the earlier sources are used unrotated.
                        rotation = ChatManager.getImageRotation(dto.uri);

                    }
                }

                if (tmp == null) {
                    return null;
                }
                // Rotates by the returned degrees; for example, 90 turns a 160x120 bitmap into
                // 120x160.
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    tmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(),
                            tmp.getHeight(), matrix, true);
                }
            }

            catch (OutOfMemoryError e) {
                tmp = null;
                LogManager.logger.error("GalleryImageAdapter setBitmap - thumbnalil out of memroy error");
            }
        } else {
            // Videos follow the same three-step fallback without rotation, and other exceptions
            // also become null.
            try {
                tmp = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), dto.mediaType,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);

                if (tmp == null) {

                    if (dto.displayName != null) {
                        tmp = BitmapFactory.decodeFile(dto.displayName);
                    }

                    if (tmp == null && dto.uri != null) {

                        tmp = ThumbnailHelper.getInstance().getVideoThumbnail(dto.uri);

                    }
                }

            }

            catch (OutOfMemoryError e) {
                tmp = null;
                System.gc();

                LogManager.logger.error("GalleryImageAdapter setBitmap - thumbnalil out of memroy error"
                        + e.getLocalizedMessage());
            } catch (Exception e) {
                tmp = null;
                LogManager.logger.error("GalleryImageAdapter setBitmap - thumbnalil Exception "
                        + e.getLocalizedMessage());
            }

        }

        return tmp;
    }

    /**
     * Hides the progress bar and shows the image. A null bitmap shows the corrupted-file icon
     * centred on white and sets dto.selected true; a real one clears selected and crops to fill.
     */
    static void bindThumbnail(@Nullable Bitmap storedThumb, @NonNull ImageView thumb,
            @NonNull ProgressBar progress, @NonNull MediaDTO dto) {
        progress.setVisibility(ProgressBar.GONE);
        thumb.setVisibility(ImageView.VISIBLE);

        if (storedThumb != null) {
            dto.selected = false;
            thumb.setImageBitmap(storedThumb);
            thumb.setBackgroundColor(Color.TRANSPARENT);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            LogManager.logger.warn("GalleryImageAdapter:setBitmap "
                    + " corrupted file: " + dto.description);
            dto.selected = true;
            thumb.setImageResource(R.drawable.ic_corrupted_file);
            thumb.setBackgroundColor(Color.WHITE);
            thumb.setScaleType(ImageView.ScaleType.CENTER);
        }

    }

    /**
     * Queries images, and also videos when featureEnable_videoSharing is on, each sorted by
     * DATE_ADDED descending, then merges them. Without READ_EXTERNAL_STORAGE it returns an empty
     * list with no live preview slot.
     */
    protected Vector<MediaDTO> loadMediaList() {

        Vector<MediaDTO> imageAndVideoList;
        MediaDTO[] imageDtoArray = null;
        MediaDTO[] videoDtoArray = null;
        Cursor imageCur = null;
        Cursor videoCur = null;
        int photoCount = 0;
        int videoCount = 0;
        String[] columns = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE
        };

        if (!PermissionUtils
                .hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            LogManager.logger.warn(GalleryImageAdapter.class.getSimpleName()
                    + "createImageAndVideoList:  missing permissions");
            imageAndVideoList = new Vector<MediaDTO>();
        } else {
            imageCur = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            imageDtoArray = cursorToMediaArray(imageCur, false);
            photoCount = imageDtoArray.length;

            // With the flag off, videoDtoArray stays null but videoCount stays 0, so the merge
            // never reads it.
            if (FeatureConfig.getBoolean("featureEnable_videoSharing")) {

                columns = new String[] {
                        MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DURATION
                };
                videoCur = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        null,
                        null,
                        MediaStore.Video.Media.DATE_ADDED + " DESC");

                videoDtoArray = cursorToMediaArray(videoCur, true);
                videoCount = videoDtoArray.length;
            }

            imageAndVideoList = mergeMediaLists(imageDtoArray, photoCount, videoDtoArray,
                    videoCount);
        }

        return imageAndVideoList;

    }

    @NonNull
    private static MediaDTO[] cursorToMediaArray(@Nullable Cursor cur, boolean isVideo) {

        ArrayList<MediaDTO> imgDtoList = new ArrayList<MediaDTO>();

        // A null or empty cursor gives an empty array; a non-null cursor is closed here just as on
        // the normal path.
        if (cur == null || cur.getCount() == 0) {
            if (cur != null) {
                cur.close();
            }
            LogManager.logger
                    .debug("GalleryImageAdapter:createMediaDTOArrayFromCursor returning empty array. no images for isVideo="
                            + isVideo);
            return new MediaDTO[0];
        }

        // The Images column constants also serve the video cursor, since both name the same shared
        // MediaStore columns.
        int indexId = cur.getColumnIndex(MediaStore.Images.Media._ID);
        int indexData = cur.getColumnIndex(MediaStore.Images.Media.DATA);
        int indexMime = cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
        int indexDateTaken = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
        int count = cur.getCount();
        Uri contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        for (int i = 0; i < count; i++) {

            cur.moveToPosition(i);

            MediaDTO dto = new MediaDTO();

            dto.mediaType = (cur.getInt(indexId));
            dto.description = (cur.getString(indexData));

            if (StringUtils.isNullOrEmpty(dto.description)) {
                LogManager.logger.warn("GalleryImageAdapter : createMediaDTOArrayFromCursor: dto.fileUri");
                continue;
            } else {
                // Example: id 42 on an image row gives the images external content URI with /42
                // appended.
                dto.uri = Uri.withAppendedPath(contentUri, "" + dto.mediaType);
                dto.id = (cur.getString(indexMime));

                boolean isValid = false;
                if (dto.id != null && dto.description != null) {
                    File mediaFile = new File(dto.description);
                    isValid = mediaFile.exists();
                    if (!isValid) {
                        LogManager.logger.warn("GalleryImageAdapter:isMediaValid can't find media file: "
                                + mediaFile);
                    }
                }

                if (isValid) {
                    dto.dateAdded = (cur.getLong(indexDateTaken));

                    long duration = 0;
                    // For videos, the DURATION column, in milliseconds, is kept in dto.size.
                    if (isVideo) {
                        duration = cur.getLong(cur
                                .getColumnIndex(MediaStore.Video.Media.DURATION));
                        dto.size = duration;
                    }

                    imgDtoList.add(dto);
                }
            }
        }

        cur.close();
        MediaDTO[] mediaDtoArray = imgDtoList.toArray(new MediaDTO[imgDtoList.size()]);

        return mediaDtoArray;
    }

    @NonNull
    public final Vector<MediaDTO> mergeMediaLists(MediaDTO[] photos, int photoCount,
            MediaDTO[] videos, int videoCount) {

        Vector<MediaDTO> images = new Vector<MediaDTO>();
        if (showLivePreview) {
            // we make the first item in grid the live preview button
            images.add(null);
        }

        int i = 0;
        int v = 0;

        while (i < photoCount && v < videoCount) {

            if (MediaDTO.compareByDate(photos[i], videos[v]) > 0) {
                images.add(photos[i++]);
            } else {
                images.add(videos[v++]);
            }
        }

        // add any residual, if any
        while (i < photoCount) {
            images.add(photos[i++]);
        }

        while (v < videoCount) {
            images.add(videos[v++]);
        }

        return images;
    }
}
