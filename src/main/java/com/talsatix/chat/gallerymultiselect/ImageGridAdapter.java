/*
 * Binds GalleryItem objects to square-ish grid cells with an image, a selection overlay and a
 * check mark. getView reuses a holder stored in each cell's tag, points the GalleryImageView at
 * the item's path, sizes both the image and the overlay to the height last given to setItemHeight,
 * and starts the load. The item's selected flag then decides the cell background color and whether
 * the overlay and check mark are shown. Because every bind sets both branches explicitly, a
 * recycled cell never keeps the selection look of the item it showed before.
 */
package com.talsatix.chat.gallerymultiselect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsatix.KandyApplication;
import com.talsatix.R;

import java.util.ArrayList;

public final class ImageGridAdapter extends ArrayAdapter<GalleryItem> {

    //region Fields
    private int itemHeight;
    /**
     * Forwarded to each image's setSource so the whole grid shares one cache setting.
     */
    private Boolean useCache;
    //endregion

    //region Constructor
    public ImageGridAdapter(@NonNull Context context, @NonNull ArrayList<GalleryItem> objects, Boolean useCache) {
        super(context, 0, objects);
        this.useCache = useCache;
    }

    //endregion

    @NonNull
    @Override
    public final View getView(final int position, @Nullable View convertView, ViewGroup parent) {

        final ImageViewHolder viewHolder;

        // Views are inflated and looked up only when no recycled cell is given; otherwise the
        // holder set as the tag here is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.image_grid_item, null);
            viewHolder = new ImageViewHolder();
            viewHolder.image = (GalleryImageView) convertView.findViewById(R.id.coverImageView);
            // The overlay container is only a View, since only its size and visibility are
            // changed.
            viewHolder.container = convertView.findViewById(R.id.gridItemRLayout);
            viewHolder.checkedMark = (ImageView) convertView.findViewById(R.id.checkedImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ImageViewHolder) convertView.getTag();
        }

        GalleryItem item = getItem(position);
        // A null item leaves the cell exactly as it was recycled, showing the previous item's
        // image and selection state.
        if (item != null) {
            //region Clearing Drawable Image
            viewHolder.image.setSource(item.getPath(), useCache);
            // itemHeight stays 0 until setItemHeight is called, which would give the image and
            // overlay a height of 0.
            viewHolder.image.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight));
            viewHolder.image.resetDecoded();
            viewHolder.image.loadImage();
            // The overlay gets the same height as the image so it covers the image exactly when
            // shown.
            viewHolder.container.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight));
            //endregion

            //region Binding data
            if (item.isSelected()) {
                // Colors are resolved through the application context, not the adapter's context.
                convertView.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.grid_images_selected_color));
                viewHolder.container.setVisibility(View.VISIBLE);
                viewHolder.checkedMark.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.grid_images_unselected_color));
                viewHolder.container.setVisibility(View.GONE);
                viewHolder.checkedMark.setVisibility(View.GONE);
            }
            //endregion
        }

        return convertView;
    }

    //---------------------------------------------------------------
    public final void setItemHeight(int size) {
        this.itemHeight = size;
    }

    //---------------------------------------------------------------

    static final class ImageViewHolder {

        View container;
        GalleryImageView image;
        ImageView checkedMark;
    }
}
