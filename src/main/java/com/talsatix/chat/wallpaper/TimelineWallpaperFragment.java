/*
 * Screen for choosing a chat wallpaper: a horizontal Gallery of thumbnails from the
 * TimelineWallpaperManager singleton, a large preview of the pinned item, and a top-bar button
 * that saves it. onCreate loads the items into WallpaperAdapter, onCreateView wires the views and
 * pins the manager's stored position, item clicks pin a new item and call updatePreview, and
 * onButtonClicked saves the preview bitmap and finishes the activity. Each item has two flags:
 * pinned marks the one being previewed, and selected marks the saved wallpaper that shows a check
 * mark. Both image loads use Volley through the disk-backed ImageLoader, and their callbacks drop
 * results for views that have since changed.
 */
package com.talsatix.chat.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talsatix.R;
import com.talsatix.chat.wallpaper.TimelineWallpaperManager.WallpaperItem;
import com.talsatix.framework.BaseKandyFragment;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.topbar.ButtonClickListener;

import java.util.ArrayList;

public class TimelineWallpaperFragment extends BaseKandyFragment implements ButtonClickListener {

    private static final class WallpaperViewHolder {
        View stroke;
        ImageView thumbnail;
        ImageView checkedIcon;
        ProgressBar progress;
    }

    /**
     * Built without a backing list; getCount, getItem and getItemId are overridden so the items
     * list is the only data source.
     */
    private final class WallpaperAdapter extends ArrayAdapter {

        private ArrayList<WallpaperItem> items;
        /**
         * Index of the pinned item; it starts at 0, and setSelectedIndex always unpins this index
         * before pinning the new one.
         */
        private int selectedIndex;

        public WallpaperAdapter(@NonNull Context context, ArrayList<WallpaperItem> items) {
            super(context, R.layout.timeline_wallpaper_gallery_item);
            this.items = items;
        }

        public final WallpaperItem getWallpaperItem(int position) {
            return items.get(position);
        }

        @Nullable
        public final WallpaperItem getCurrentItem() {
            return getWallpaperItem(selectedIndex);
        }

        /**
         * Both the old index and the new one must be valid in items; the notify goes through the
         * fragment's adapter field, which points to this instance once onCreate has run.
         */
        public final void setSelectedIndex(int index) {
            getWallpaperItem(selectedIndex).pinned = false;
            getWallpaperItem(index).pinned = true;
            selectedIndex = index;
            adapter.notifyDataSetChanged();
        }

        /**
         * This only clears pinned flags; selectedIndex and the Gallery are not changed or
         * notified.
         */
        public final void clearSelection() {

            for (WallpaperItem item : items) {
                item.pinned = false;
            }
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getWallpaperItem(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public final View getView(final int position, @Nullable View convertView, ViewGroup parent) {

            // A fresh holder is built on every call, but for a recycled view it is replaced by the
            // one stored in the tag.
            WallpaperViewHolder viewHolder = new WallpaperViewHolder();

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.timeline_wallpaper_gallery_item, null);
                viewHolder.stroke = convertView.findViewById(R.id.wallpaper_gallery_item_thumbnail_stroke);
                viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.wallpaper_gallery_item_thumbnail);
                viewHolder.checkedIcon = (ImageView) convertView.findViewById(R.id.wallpaper_gallery_item_thumbnail_checked);
                viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.wallpaper_gallery_item_progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (WallpaperViewHolder) convertView.getTag();
            }

            WallpaperItem item = getWallpaperItem(position);

            // Whether a thumbnail is fetched depends on imageUrl, while the request itself uses
            // thumbnailUrl.
            if (item.imageUrl == null || TextUtils.isEmpty(item.imageUrl)) {
                viewHolder.progress.setVisibility(View.GONE);
                // Clearing the tag makes any pending response for an earlier non-null thumbnail
                // URL on this recycled view fail its tag check.
                viewHolder.thumbnail.setTag(null);
                viewHolder.thumbnail.setImageBitmap(null);
                viewHolder.thumbnail.setBackgroundResource(R.drawable.timeline_wallpapre_default);
            }
            else {
                viewHolder.progress.setVisibility(View.VISIBLE);
                final ImageView thumbnail = viewHolder.thumbnail;
                final ProgressBar progress = viewHolder.progress;
                final String thumbnailUrl = item.thumbnailUrl;
                // The tag records which URL this view is now waiting for; the callbacks compare
                // against it because the view may be rebound before the response arrives.
                thumbnail.setTag(thumbnailUrl);
                ImageLoader imageLoader = VolleyManager.getInstance().getImageLoader(VolleyManager.CacheType.DISK);
                // The listener captures this view's thumbnail and spinner, and only applies the
                // response if the view still shows the item it was requested for.
                imageLoader.get(item.thumbnailUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(@NonNull ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (!TextUtils.equals(thumbnailUrl, (String) thumbnail.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            progress.setVisibility(View.GONE);
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnail.setImageBitmap(bitmap);
                            UiHelper.setViewBackground(thumbnail, null);
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!TextUtils.equals(thumbnailUrl, (String) thumbnail.getTag())) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                        thumbnail.setImageResource(R.color.timeline_wallpapre_placeholder);
                        thumbnail.setImageResource(R.drawable.ic_corrupted_file);
                    }
                });
            }

            // The saved wallpaper shows the check mark and hides the spinner even while its
            // thumbnail is still loading.
            if (item.selected) {
                viewHolder.checkedIcon.setVisibility(View.VISIBLE);
                viewHolder.progress.setVisibility(View.GONE);
            } else {
                viewHolder.checkedIcon.setVisibility(View.GONE);
            }
            // The pinned item gets a different stroke color so the previewed thumbnail stands out
            // in the strip.
            if (item.pinned) {
                viewHolder.stroke.setBackgroundColor(getResources().getColor(R.color.timeline_wallpapre_thmbnail_strok_selected));
            } else {
                viewHolder.stroke.setBackgroundColor(getResources().getColor(R.color.timeline_wallpapre_thmbnail_strok_default));
            }

            return convertView;
        }
    }

    private WallpaperAdapter adapter;
    private Gallery gallery;
    private @Nullable TimelineWallpaperManager wallpaperRepository;

    /**
     * The imageUrl of the most recently previewed item; it is passed to saveWallpaperImage when
     * the button is clicked.
     */
    private String selectedPath;

    @Nullable
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WallpaperItem item = adapter.getWallpaperItem(position);
            // Clicking the already pinned item returns early, so the preview is not reloaded or
            // animated again.
            if (item.pinned) {
                return; // ignore same item click
            }
            adapter.setSelectedIndex(position);
            item = adapter.getWallpaperItem(position);
            updatePreview(item);
        }
    };

    private ImageView previewImage;
    private TextView previewTitle;
    private ProgressBar previewProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperRepository = TimelineWallpaperManager.getInstance();
        ArrayList<WallpaperItem> items = wallpaperRepository.getWallpapers();
        adapter = new WallpaperAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup result = (ViewGroup)inflater.inflate(R.layout.fragment_timeline_wallpaper, container, false);

        previewImage = (ImageView) result.findViewById(R.id.wallpaper_gallery_preview_image);
        previewTitle = (TextView) result.findViewById(R.id.wallpaper_gallery_preview_image_title);
        previewProgress = (ProgressBar) result.findViewById(R.id.wallpaper_gallery_preview_image_progress);

        gallery = (Gallery) result.findViewById(R.id.wallpaper_gallery);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(itemClickListener);

        // With no items, getWallpaperItem would fail, so nothing is pinned or previewed.
        if (adapter.getCount() > 0) {
            int position = wallpaperRepository.getWallpaperPosition();
            gallery.setSelection(position, true);
            // The items come from a singleton and may still carry pinned flags from an earlier
            // screen, so all of them are cleared before the stored position is pinned.
            adapter.clearSelection();
            adapter.setSelectedIndex(position);
            WallpaperItem item = adapter.getWallpaperItem(position);
            updatePreview(item);
        }

        return result;
    }

    @Override
    public void onButtonClicked(final int buttonId) {

        Drawable badImage = getResources().getDrawable(R.drawable.ic_corrupted_file);
        Drawable currentImage = previewImage.getDrawable();
        // Items without imageUrl show only a background in the preview, so their drawable is null
        // and they are rejected here, as are images still loading.
        if (currentImage == null) {
            Toast.makeText(getActivity(), R.string.wallpaper_bad_image, Toast.LENGTH_LONG).show();
            LogManager.logger.debug("TimelineWallpaperFragment:onButtonClicked ignore event image failed to load");
            return;
        }
        // Drawables built from the same resource share a constant state, which is how the error
        // placeholder set in onErrorResponse is detected.
        if (badImage.getConstantState().equals(currentImage.getConstantState())) {
            Toast.makeText(getActivity(), R.string.wallpaper_bad_image, Toast.LENGTH_LONG).show();
            LogManager.logger.debug("TimelineWallpaperFragment:onButtonClicked ignore event image failed to load");
            return;
        }
        // The manager's selected flags are cleared before the current item is marked, so only one
        // item is marked as saved.
        wallpaperRepository.clearSelection();
        WallpaperItem item = adapter.getCurrentItem();
        item.selected = true;
        // A drawable that passed both checks was set through setImageBitmap, so it is a
        // BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) currentImage).getBitmap();
        String title = previewTitle.getText().toString();
        wallpaperRepository.saveWallpaperImage(bitmap, title, selectedPath);

        getActivity().finish();
    }

    private void updatePreview(@NonNull WallpaperItem item) {

        // The old preview is cleared first, so the previous image is not shown while the new one
        // loads.
        previewImage.setBackgroundResource(R.color.timeline_wallpapre_placeholder);
        previewImage.setImageBitmap(null);

        boolean isDeafult = (item.imageUrl == null || TextUtils.isEmpty(item.imageUrl));


        if (isDeafult) {
            previewProgress.setVisibility(View.GONE);
            previewImage.setBackgroundResource(R.drawable.timeline_wallpapre_default);
        } else {
            previewProgress.setVisibility(View.VISIBLE);
            final ImageView preview = previewImage;
            final ProgressBar progress = previewProgress;
            final String url = item.imageUrl;
            ImageLoader imageLoader = VolleyManager.getInstance().getImageLoader(VolleyManager.CacheType.DISK);
            imageLoader.get(item.imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(@NonNull ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        WallpaperItem current = adapter.getCurrentItem();
                        // The pinned item may have changed while loading, so a bitmap is applied
                        // only if its request URL still matches the current item's imageUrl.
                        if(!response.getRequestUrl().equals(current.imageUrl)) {
                            LogManager.logger.debug("TimelineWallpaperFragment.updateWallpaperPreviewImage:onResponse: ignore event cause some other view take focus");
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        preview.setImageBitmap(bitmap);
                        UiHelper.setViewBackground(preview, null);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error path checks the captured url against the current item, just as
                    // onResponse checks the request URL.
                    if (!url.equals(adapter.getCurrentItem().imageUrl)) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                    preview.setImageResource(R.drawable.ic_corrupted_file);
                }
            });
        }
        // Title and selectedPath are updated at once, before the image finishes loading, so a
        // button click during loading saves with the new title and path.
        previewTitle.setText(item.title);
        selectedPath = item.imageUrl;

        // The slide-in animation is played on every preview change, including the one made when
        // the view is first created.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in);
        previewImage.setAnimation(animation);
        animation.start();
    }
}
