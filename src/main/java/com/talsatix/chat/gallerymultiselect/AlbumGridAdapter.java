/*
 * Binds a list of Bucket objects to grid cells, each showing the bucket name and a cover image
 * loaded through GalleryImageView. getView reuses recycled cells through a holder kept in the
 * view's tag, then points the cover at the bucket's path, sizes it to the height last passed to
 * setItemHeight, resets it and starts loading. setItemHeight should run before cells are drawn,
 * because the height is read on every bind and stays 0 until it is set.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.R;

import java.util.ArrayList;

public final class AlbumGridAdapter extends ArrayAdapter<Bucket> {

    //region Fields
    private int itemHeight;
    /**
     * Passed unchanged to every cover's setSource call, so one flag controls caching for the whole
     * grid.
     */
    private Boolean useCache;
    //endregion

    //region Constructor
    public AlbumGridAdapter(@NonNull Context context, @NonNull ArrayList<Bucket> objects, Boolean useCache) {
        super(context, 0, objects);
        this.useCache = useCache;
    }
    //endregion

    @NonNull
    @Override
    public final View getView(final int position, @Nullable View convertView, ViewGroup parent) {
        AlbumViewHolder viewHolder;

        // A recycled cell already carries the holder that was set as its tag when it was inflated,
        // so the findViewById lookups are skipped.
        if (convertView != null) {
            viewHolder = (AlbumViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.albums_grid_item, null);
            viewHolder = new AlbumViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.albumNameTextView);
            viewHolder.cover = (GalleryImageView) convertView.findViewById(R.id.coverGridView);
            convertView.setTag(viewHolder);
        }
        Bucket bucket = getItem(position);
        viewHolder.title.setText(bucket.getBucketName());
        if (bucket != null) {
            viewHolder.cover.setSource(bucket.getPath(), useCache);
            // The width fills the cell and the height comes from itemHeight, so all covers in a
            // row share one height; a height of 0 leaves them collapsed.
            viewHolder.cover.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight));
            // This runs on every bind, recycled cells included, before loadImage starts the load
            // for the new path.
            viewHolder.cover.resetDecoded();
            viewHolder.cover.loadImage();
        }

        return convertView;
    }

    //---------------------------------------------------------------
    public final void setItemHeight(int size) {
        this.itemHeight = size;
    }

    //---------------------------------------------------------------

    //region ViewHolder
    static final class AlbumViewHolder {

        /**
         * Both views are looked up once per inflated cell and reused for every bucket later bound
         * to that cell.
         */
        TextView title;
        GalleryImageView cover;
    }
    //endregion
}
