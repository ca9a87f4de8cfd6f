/*
 * Shows a grid of filter names, each with a square thumbnail of one source bitmap run through that
 * filter. Position 0 shows the source unchanged. Other positions are rendered on a single worker
 * thread, one task at a time in submission order, and each result is posted back to its thumbnail
 * view. The position stored in the ImageView's tag lets a finished render see that its row was
 * recycled for another position, so the stale bitmap is dropped.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FilterPreviewAdapter extends ArrayAdapter<String> {

	private Bitmap previewSource;
	private int thumbSize;
	ExecutorService executor = Executors.newFixedThreadPool(1);

	public FilterPreviewAdapter(@NonNull Context context, @NonNull String[] filterNames,
			Bitmap previewBitmap, int size)
	{
		super(context, 0, filterNames);
		previewSource = previewBitmap;
		thumbSize = size;
	}

	@NonNull
	@Override
	public View getView(final int position, @Nullable View convertView, ViewGroup parent)
	{
		FilterViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.image_filter_grid_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			holder = new FilterViewHolder();
			holder.previewImage = (ImageView) convertView.findViewById(R.id.filterPreviewImageView);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.filterNameTextView);
			convertView.setTag(holder);
		} else {
			holder = (FilterViewHolder) convertView.getTag();
		}

		final FilterViewHolder finalHolder = holder;
		String name = getItem(position);
		holder.nameLabel.setText(name);
		// The tag is set before any render is submitted, so an earlier render aimed at this reused
		// view fails the tag check when it finishes.
		holder.previewImage.setTag(position);
		if (position == 0) {
			holder.previewImage.setImageBitmap(previewSource);
		} else {
			executor.submit(new Runnable() {
				@Override
				public void run()
				{
					// Positions above 3 are shifted by one style index: position 4 uses style 5,
					// and style 4 is never requested.
					int filterIndex = (position > 3) ? (position + 1) : position;
					final Bitmap preview = cn.Ragnarok.BitmapFilter.changeStyle(previewSource,
							filterIndex);
					finalHolder.previewImage.post(new Runnable() {
						@Override
						public void run()
						{
							if (Integer.valueOf(position).equals(finalHolder.previewImage.getTag())) {
								finalHolder.previewImage.setImageBitmap(preview);
							}
						}
					});
				}
			});
		}
		return convertView;
	}

	public final class FilterViewHolder {
		ImageView previewImage;
		TextView nameLabel;
	}
}
