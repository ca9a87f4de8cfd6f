/*
 * Feeds a grid of emoji drawable ids: each cell shows one icon and reports its resource id to the
 * listener when tapped.
 */
package com.talsatix.emojikeyboard;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talsatix.R;

/**
 * Adapter for gridview for emoticons
 *
 */

public final class EmojiGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Drawable resource ids, one per cell; the grid count and positions come straight from this
     * array.
     */
    private int[] icons;

    EmojiClickListener listener;

    public EmojiGridAdapter(Context context, int[] ic, EmojiClickListener listener) {
        this.context = context;
        this.icons = ic;
        this.listener = listener;
    }

    @Override public int getCount() {
        return icons.length;
    }

    @Override public Object getItem(int i) {
        return icons[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Nullable
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled cell views are reused, so the image and click listener below are reset for
        // every position.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.emoticons_item, null);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.item);
        // Capturing the id in a final local ties each click to this position, even after the view
        // is recycled and rebound.
        final int resourceId = icons[i];
        imageView.setImageDrawable(context.getResources().getDrawable(resourceId));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiClick(resourceId);
            }
        });

        return view;
    }


    public interface EmojiClickListener {
        void onEmojiClick(int resourceId);
    }
}
