/*
 * Shows stickers from a database cursor in a RecyclerView by handing view creation and binding to
 * a wrapped CursorAdapter. onCreateViewHolder asks the CursorAdapter for a view, and
 * onBindViewHolder moves the cursor to the row and binds it. Binding reads a Sticker from the row,
 * wires a click that tells every registered selection listener, and starts an ImageLoadTask that
 * loads the drawable in the background. Each image view is tagged with the sticker's image uuid,
 * so a load that finishes after the view was rebound to another sticker is dropped.
 */
package com.talsatix.sticker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.sticker.ChatStickersHelper.StickerSelectionListener;

import java.util.HashSet;
import java.util.Set;

/**
 * The item count and row data come from the cursor held by cursorAdapter.
 */
public final class StickerGridAdapter extends RecyclerView.Adapter {
	CursorAdapter cursorAdapter;
	Set<StickerSelectionListener> selectedListeners;
	Context context;

	/**
	 * The cursor is shared, so it must be moved to the row before bindView reads from it.
	 */
	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
		final Cursor cursor = cursorAdapter.getCursor();
		cursor.moveToPosition(position);
		cursorAdapter.bindView(stickerViewHolder.itemView, context, cursor);
	}

	private final StickerViewProvider viewProvider;

	public StickerGridAdapter(Context context, Cursor cursor, StickerViewProvider stickerViewProvider) {
		this.context = context;
		// Flags 0 means no automatic requery or content observer is set up, so the cursor owner
		// must refresh it.
		cursorAdapter = new CursorAdapter(context, cursor, 0) {

			@Override
			public final View newView(Context context, @NonNull Cursor cursor, final ViewGroup parent) {
				// The view comes from the caller's provider and must contain an ImageView with id
				// sticker_image, which the binding code casts without a check.
				final View stickerView = viewProvider.createView();
				// The cursor may not be on a row yet. onBindViewHolder sets the sticker right after.
				if (cursor.isBeforeFirst() || cursor.isAfterLast())
					return stickerView;
				final Sticker sticker = Sticker.fromCursor(cursor);
				final ImageView imageView = (ImageView) stickerView.findViewById(R.id.sticker_image);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						if (selectedListeners == null)
							return;
						for (final StickerSelectionListener stickerSelectedListener : selectedListeners) {
							stickerSelectedListener.onStickerSelected(sticker);
						}
					}
				});

				// The tag set here is what ImageLoadTask compares against when its load finishes.
				final String tag = sticker.getImageUuid();
				imageView.setTag(tag);
				new ImageLoadTask(imageView, tag).execute(sticker);
				return stickerView;
			}

			@Override
			public final void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
				final Sticker sticker = Sticker.fromCursor(cursor);
				final ImageView imageView = (ImageView) view.findViewById(R.id.sticker_image);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						if (selectedListeners == null)
							return;

						for (final StickerSelectionListener stickerSelectedListener : selectedListeners) {
							stickerSelectedListener.onStickerSelected(sticker);
						}
					}
				});

				final String tag = sticker.getImageUuid();
				imageView.setTag(tag);
				new ImageLoadTask(imageView, tag).execute(sticker);
			}
		};
		viewProvider = stickerViewProvider;
	}

	/**
	 * Follows the cursor's row count, which CursorAdapter reports as 0 when it has no cursor.
	 */
	@Override
	public final int getItemCount() {
		return cursorAdapter.getCount();
	}

	/**
	 * The set is created on first registration; adding the same listener twice has no effect
	 * because it is a HashSet.
	 */
	public final void registerStickerSelectedListener(StickerSelectionListener stickerSelectedListener) {
		LogManager.debug("BaseStickersAdapter:registerStickerSelectedListener: " + stickerSelectedListener);

		if (selectedListeners == null) {
			selectedListeners = new HashSet<StickerSelectionListener>();
		}

		selectedListeners.add(stickerSelectedListener);
	}

	public final void unregisterStickerSelectedListener(StickerSelectionListener stickerSelectedListener) {
		LogManager.debug("BaseStickersAdapter:unregisterStickerSelectedListener: " + stickerSelectedListener);

		if (selectedListeners == null) {
			return;
		}

		selectedListeners.remove(stickerSelectedListener);
	}

	/**
	 * Calls newView with the cursor at whatever row it is on, which is why newView returns a blank
	 * view when the cursor is before the first or after the last row.
	 */
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		final View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
		return new StickerViewHolder(view);
	}

	public static final class StickerViewHolder extends RecyclerView.ViewHolder {
		View imageView;

		public StickerViewHolder(View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.sticker_image);
		}
	}

	/**
	 * Loads a sticker drawable off the main thread and applies it on the main thread only if the
	 * view still shows the same sticker.
	 */
	private final class ImageLoadTask extends AsyncTask<Sticker, Void, Drawable> {
		private final ImageView imageView;
		private final String stickerId;

		ImageLoadTask(ImageView imageView, String stickerId) {
			this.imageView = imageView;
			this.stickerId = stickerId;
		}

		/**
		 * Only the first sticker passed to execute is loaded.
		 */
		@Override
		protected final Drawable doInBackground(final Sticker... params) {
			return viewProvider.loadDrawable(params[0]);
		}

		@Override
		protected final void onPostExecute(@Nullable Drawable result) {
			// Only apply the image if the view was not rebound to another sticker meanwhile
			if (result != null && imageView.getTag() != null && imageView.getTag().equals(stickerId)) {
				SvgDrawableLoader.enableHardwareLayer(imageView);
				imageView.setImageDrawable(result);
				imageView.setVisibility(View.VISIBLE);
			}
			// A null drawable or a changed tag leaves the view as it was, including its
			// visibility.
			super.onPostExecute(result);
		}
	}

	public interface StickerViewProvider {
		View createView();
		Drawable loadDrawable(Sticker sticker);
	}
}
