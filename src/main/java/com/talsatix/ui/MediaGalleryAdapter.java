/*
 * Shows a user's shared media from the events table as a selectable grid. loadMediaList fetches
 * the media, then splitMedia sorts each item into images or videos by its id prefix and orders
 * both lists. The view mode decides whether the base adapter reads images, videos or the full
 * list. Selection lives in a SparseArray keyed by each item's index in mediaList, and separate
 * counters allow at most five images and one video.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talsatix.GalleryImageAdapter;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.MediaDTO;
import com.talsatix.log.LogManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class MediaGalleryAdapter extends GalleryImageAdapter {
	@NonNull
	public Vector<MediaDTO> images = new Vector<>();
	private boolean limited;
	@NonNull
	public Vector<MediaDTO> videos = new Vector<>();
	@NonNull
	SparseArray selected = new SparseArray();
	int selectedVideos = 0;
	int selectedImages = 0;

	private int maxImages = 5;
	private int maxVideos = 1;
	private UserId userId;

	public MediaGalleryAdapter(UserId userId, Context c, OnDataLoadedListener onDataLoadedListener)
	{
		super(userId, c, onDataLoadedListener);
	}

	@Override
	protected void init(UserId userId, Context c, OnDataLoadedListener on)
	{
		this.userId = userId;
		// These are set before delegating to super.init, so they are already in place when it
		// runs.
		viewMode = GalleryFilter.IMAGES_ONLY;
		showLivePreview = false;
		super.init(userId, c, on);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View gridItem = super.getView(position, convertView, parent);

		ImageView selectedImage = (ImageView) gridItem.findViewById(R.id.checkedImage);
		View gridItemRLayout = gridItem.findViewById(R.id.gridItemRLayout);

		// The check mark and overlay are shown or hidden in both branches because a recycled cell
		// may still carry another item's state.
		if (isPositionSelected(position)) {
			if (selectedImage != null) {
				selectedImage.setVisibility(View.VISIBLE);
			}
			if (gridItemRLayout != null) {
				gridItemRLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (selectedImage != null) {
				selectedImage.setVisibility(View.GONE);
			}
			if (gridItemRLayout != null) {
				gridItemRLayout.setVisibility(View.GONE);
			}
		}
		return gridItem;
	}

	private void splitMedia()
	{
		images.clear();
		videos.clear();
		for (MediaDTO mediaDTO : mediaList) {
			// Ids that start with neither "video" nor "image" go into neither list, so such items
			// appear only in the full list.
			if (mediaDTO.id.startsWith("video")) {
				videos.add(mediaDTO);
			} else if (mediaDTO.id.startsWith("image")) {
				images.add(mediaDTO);
			}
		}
		// The arguments to compareByDate are swapped, so each list ends up in the reverse of that
		// method's order.
		Collections.sort(images, new Comparator() {
			public int compare(@Nullable Object o, Object o2)
			{
				MediaDTO mEvent1 = (MediaDTO) o;
				MediaDTO mEvent2 = (MediaDTO) o2;
				if (mEvent1 == null) {
					return -1;
				}
				return MediaDTO.compareByDate(mEvent2, mEvent1);
			}
		});
		MediaDTO[] imagesSorted = new MediaDTO[images.size()];
		images.toArray(imagesSorted);

		Collections.sort(videos, new Comparator() {
			public int compare(@Nullable Object o, Object o2)
			{
				MediaDTO mEvent1 = (MediaDTO) o;
				MediaDTO mEvent2 = (MediaDTO) o2;
				if (mEvent1 == null) {
					return -1;
				}
				return MediaDTO.compareByDate(mEvent2, mEvent1);
			}
		});
		MediaDTO[] videosSorted = new MediaDTO[videos.size()];
		videos.toArray(videosSorted);

		// Only the mixed mode rebuilds mediaList by merging the two sorted arrays; the other modes
		// read images or videos directly.
		if (viewMode.equals(GalleryFilter.VIDEO_AND_IMAGES)) {
			mediaList = mergeMediaLists(imagesSorted, imagesSorted.length, videosSorted, videosSorted.length);
		}
	}

	@Override
	public int getCount()
	{
		// When limited, the count is capped at 12: 30 items report 12, and 7 items report 7.
		if (!limited) {
			return super.getCount();
		} else {
			if (super.getCount() > 12) {
				return 12;
			} else {
				return super.getCount();
			}
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		return 1;
	}

	public void setMediaType(GalleryFilter mediaType)
	{
		viewMode = mediaType;
	}

	@Override
	protected Vector<MediaDTO> getMediaList()
	{
		if (viewMode.equals(GalleryFilter.IMAGES_ONLY)) {
			return images;
		} else if (viewMode.equals(GalleryFilter.VIDEO_ONLY)) {
			return videos;
		} else {
			return mediaList;
		}
	}

	@Override
	protected Vector<MediaDTO> loadMediaList()
	{
		LogManager.logger.debug("SharedMediaGalleryAdapter:createImageAndVideoList(): userId : " +
				userId);
		mediaList = EventsTable.getSharedMedia(userId);
		splitMedia();
		return mediaList;
	}

	public void setLimited(boolean limited)
	{
		this.limited = limited;
	}

	/**
	 * Translates the adapter position into the item's index in mediaList, which is the key used by
	 * selected. An item missing from mediaList counts as unselected.
	 */
	private boolean isPositionSelected(Integer position)
	{
		MediaDTO item = (MediaDTO) getItem(position);

		if (item != null) {
			int index = mediaList.indexOf(item);
			if (index >= 0) {
				return selected.get(index) != null;
			}
		}

		return false;
	}

	@NonNull
	public SparseArray getSelectedItems()
	{
		return selected;
	}

	public boolean hasSelection()
	{
		return selected.size() > 0;
	}

	/**
	 * When a limit is hit, it shows a toast naming the limit and returns false without changing
	 * state, for example on a sixth image while five are already selected. Items of neither type
	 * are added or removed without touching either counter, and the counters never drop below
	 * zero.
	 */
	public boolean toggleSelection(int position)
	{
		MediaDTO item = (MediaDTO) getItem(position);
		int index = mediaList.indexOf(item);

		if (!isPositionSelected(position)) {
			if (item.id.startsWith("video")) {
				if (selectedVideos >= maxVideos) {
					Toast.makeText(KandyApplication.getInstance().getAppContext(),
							KandyApplication.getInstance().getAppContext().getString(R.string.too_much_videos) + " " + maxVideos,
							Toast.LENGTH_LONG).show();
					return false;
				} else {
					selectedVideos++;
				}
			} else if (item.id.startsWith("image")) {
				if (selectedImages >= maxImages) {
					Toast.makeText(KandyApplication.getInstance().getAppContext(),
							KandyApplication.getInstance().getAppContext().getString(R.string.too_much_images) + " " + maxImages,
							Toast.LENGTH_LONG).show();

					return false;
				} else {
					selectedImages++;
				}
			}
			selected.append(index, item);
		} else {
			if (item.id.startsWith("video")) {
				if (selectedVideos > 0) {
					selectedVideos--;
				}
			} else if ((item.id.startsWith("image"))) {
				if (selectedImages > 0) {
					selectedImages--;
				}
			}
			selected.remove(index);
		}
		notifyDataSetChanged();
		return true;
	}
}
