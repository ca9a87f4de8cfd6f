/*
 * Builds and drives a shared-media grid for one user, switching the view between a
 * storage-permission prompt, an empty-state label and the grid itself, with separate image and
 * video tabs. A tap opens an item, and a long press starts a multi-select mode whose state is
 * reported to a SharedMediaHost. Forwarding runs as a chain of activity results. The media
 * viewer's result (request 343) stores one item in pendingMedia and opens a contact picker
 * (request 106). The picker's result then builds a timeline intent carrying that item or the
 * current selection. The static create method does all the wiring, and the host must pass its
 * activity results to onActivityResult for the chain to work.
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.chats.MessageProgress;
import com.ixroto.kandy.api.services.events.DownloadCallback;
import com.talsatix.GalleryImageAdapter;
import com.talsatix.GalleryImageAdapter.GalleryFilter;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.ContactFactory;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.MediaDTO;
import com.talsatix.event.ChatMessage;
import com.talsatix.log.LogManager;
import com.talsatix.ui.ImageFilterFragment;
import com.talsatix.ui.MediaGalleryAdapter;
import com.talsatix.ui.UserSharedMediaActivity;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.MediaViewActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;

public final class SharedMediaManager
{
	/**
	 * Built by create; the listeners set up in create read it without checking for null once past
	 * their own guards.
	 */
	MediaGalleryAdapter mediaAdapter;
	UserId userId;
	View rootView;
	/**
	 * True while the grid is in multi-select mode; a long press sets it, and onItemClick clears it
	 * when the last selected item is toggled off.
	 */
	boolean selectionMode;
	/**
	 * In preview mode long presses are ignored, the adapter is limited, and a show-more button
	 * appears when more than 12 items match the current filter.
	 */
	private boolean previewMode = false;

	/**
	 * Supplies the activity for dialogs, strings and launches, and receives selection changes.
	 */
	private SharedMediaHost host;

	@NonNull
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public final boolean onItemLongClick(@NonNull AdapterView<?> parent, View view, int position, long id)
		{
			if (previewMode)
			{
				LogManager.logger.warn("SharedMediaGalleryManager:onItemLongClick do nothing for long item click in preview mode");
				return true;
			}
			mediaAdapter.toggleSelection(position);
			// tell the host whether anything is selected
			notifyHost();

			parent.setOnItemLongClickListener(null);
			selectionMode = true;
			return true;
		}
	};

	/**
	 * Reports to the host whether at least one item is selected, as computed by hasSelection.
	 */
	final void notifyHost()
	{
		if (host != null && hasSelection())
		{
			host.onSelectionChanged(true);
		}
		else
		{
			host.onSelectionChanged(false);
		}
	}

	/**
	 * Picks one of three states for the tab view: without storage read permission it shows a
	 * tappable permission message, with an empty adapter it shows an empty label, and otherwise it
	 * shows the grid. The count labels are only rewritten when their count is above zero.
	 */
	final void updateTabContent(@NonNull MediaGalleryAdapter adapter, @NonNull final View view)
	{
		TextView itemCountText;
		itemCountText = (TextView) view.findViewById(R.id.shared_media_image_count_tv);
		if (itemCountText != null && adapter.images.size() > 0) {
			itemCountText.setText(String.valueOf(adapter.images.size()));
		}

		itemCountText = (TextView) view.findViewById(R.id.shared_media_video_count_tv);
		if (itemCountText != null && adapter.videos.size() > 0) {
			itemCountText.setText(String.valueOf(adapter.videos.size()));
		}

		GridView gridView = (GridView) view.findViewById(R.id.shared_media_gridview);
		final TextView labelEmptyTab = (TextView) view.findViewById(R.id.landing_shared_media);
		Button showMoreBtn = (Button) view.findViewById(R.id.shared_media_show_more_btn);
		TextView mSharedPermissionsTv = (TextView) view.findViewById(R.id.permissions_shared_media);

		boolean empty = adapter.getCount() == 0;

		if (!PermissionUtils.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			LogManager.logger.debug("SharedMediaGalleryManager:updateSharedMediaTabContent() no permissions");
			gridView.setVisibility(View.GONE);
			if (showMoreBtn != null)
				showMoreBtn.setVisibility(View.GONE);
			if (labelEmptyTab != null)
			{
				labelEmptyTab.setVisibility(View.GONE);
			}
			mSharedPermissionsTv.setVisibility(View.VISIBLE);
			mSharedPermissionsTv.setText(host.getActivity().getString(R.string.permissions_storage_for_gallery, host.getActivity().getString(R.string.app_name)));
			mSharedPermissionsTv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the message asks again, with the same request code 5557 that create
					// uses.
					PermissionUtils.checkAndRequestPermissionIfNeeded(host.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE, 5557);
				}
			});
		}
		else
		{
			mSharedPermissionsTv.setVisibility(View.GONE);
			if (empty)
			{
				LogManager.logger.debug("SharedMediaGalleryManager:updateSharedMediaTabContent() adapter is empty");
				gridView.setVisibility(View.GONE);
				if (showMoreBtn != null)
					showMoreBtn.setVisibility(View.GONE);

				if (labelEmptyTab != null)
				{
					labelEmptyTab.setVisibility(View.VISIBLE);
					// IMAGES_ONLY gets the no-photos text; every other filter gets the no-videos
					// text.
					labelEmptyTab.setText(adapter.getViewMode().equals(GalleryImageAdapter.GalleryFilter.IMAGES_ONLY)
										  ? R.string.no_shared_photos
										  : R.string.no_shared_videos);
				}
			}
			else
			{
				gridView.setVisibility(View.VISIBLE);
				if (showMoreBtn != null)
				{
					// The count follows the active filter. For example, IMAGES_ONLY with 15 images
					// and 3 videos gives 15, VIDEO_ONLY gives 3, and any other filter gives 18.
					int count = adapter.getViewMode().equals(GalleryImageAdapter.GalleryFilter.IMAGES_ONLY) ? adapter.images.size()
						: adapter.getViewMode().equals(GalleryImageAdapter.GalleryFilter.VIDEO_ONLY) ? adapter.videos.size()
						: adapter.images.size() + adapter.videos.size();

					// In preview mode, 15 matching items show the button because 15 > 12; 12 items
					// leave it hidden.
					if (previewMode && count > 12)
					{
						showMoreBtn.setVisibility(View.VISIBLE);
						showMoreBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Opens the full shared-media screen for the same user, passing
								// the adapter's current filter by its enum name.
								Intent intent = new Intent(KandyApplication.getInstance().getRecentActivity(), UserSharedMediaActivity.class);
								if (mediaAdapter != null)
									intent.putExtra("MODE_KEY", mediaAdapter.getViewMode().name());
								intent.putExtra("USER_ID_KEY", (Parcelable) userId);
								KandyApplication.getInstance().getRecentActivity().startActivity(intent);
							}
						});
					}
					else
					{
						showMoreBtn.setVisibility(View.GONE);
					}
				}
				if (labelEmptyTab != null)
				{
					labelEmptyTab.setVisibility(View.GONE);
				}
				LogManager.logger.debug("SharedMediaGalleryManager:updateSharedMediaTabContent() set new adapter " + adapter + " to gridview " + gridView);
				// A newly built adapter is attached to the grid only here, once it has content,
				// because create does not attach it.
				gridView.setAdapter(adapter);
			}
		}
	}

	public final View getRootView()
	{
		return rootView;
	}

	/**
	 * Copies the adapter's selected items into a new list in ascending key order, which is how
	 * SparseArray iterates. The list is empty when there is no adapter or nothing is selected.
	 */
	@NonNull
	public final ArrayList<MediaDTO> getSelectedMedia()
	{
		ArrayList<MediaDTO> items = new ArrayList<MediaDTO>();
		if (mediaAdapter != null)
		{
			SparseArray<MediaDTO> itemsPositions = mediaAdapter.getSelectedItems();
			for (int i = 0; i < itemsPositions.size(); i++)
			{
				MediaDTO item = itemsPositions.get(itemsPositions.keyAt(i));
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * A null filter or a missing adapter is ignored. Unlike the tab listeners in create, this does
	 * not call notifyDataSetChanged or updateTabContent, so the view is not redrawn.
	 */
	public final void setFilter(@Nullable GalleryFilter filter)
	{
		if (filter != null && mediaAdapter != null)
		{
			mediaAdapter.setMediaType(filter);
		}
	}

	public final boolean hasSelection()
	{
		if (mediaAdapter != null)
		{
			return mediaAdapter.hasSelection();
		}
		return false;
	}

	/**
	 * Only re-reports the selection to the host; refreshContent and reloadContent are the methods
	 * that redraw the view.
	 */
	public final void refresh()
	{
		notifyHost();
	}

	/**
	 * Launches the contact picker in forward mode from the host's activity with request code 106,
	 * which case 106 of onActivityResult handles. It always returns false.
	 */
	public final boolean openContactPicker()
	{
		Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), SelectContactActivity.class);
		intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.FRING_CONTACTS.toString());
		intent.putExtra("NewChatSelectContact", true);
		intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.FORWORD_MESSAGE.toString());
		intent.putExtra("selectContactFromRemoteAB", FeatureConfig.getBoolean("contacts_showRemoteOnly"));
		host.getActivity().startActivityForResult(intent, 106);
		return false;
	}

	/**
	 * A single item waiting to be forwarded, set from case 343. When set, it takes precedence over
	 * the grid selection in case 106. It is cleared when the picker returns OK, when it fails with
	 * CallException and when it is cancelled.
	 */
	@Nullable
	MediaDTO pendingMedia = null;
	/**
	 * Returns true for the two request codes it handles, so the caller can tell them apart from
	 * results meant for others.
	 */
	public final boolean onActivityResult(int requestCode, int resultCode, @NonNull Intent data)
	{
		switch (requestCode)
		{
			case 106:
				if (resultCode == Activity.RESULT_OK)
				{
					final String displayName = data.getStringExtra("DisplayNameKey");
					try
					{
						// The picker returns the contact's id in "buddyUserId". A CallException
						// from this block ends in a toast instead of the dialog.
						UserId userId = new UserId(data.getExtras().getString("buddyUserId"));
						GsmContact contact = ContactFactory.resolveContact(userId, null);
						contact.setDisplayName(displayName);
						LogManager.logger.debug("RichMessageHelper:onActivityResult userId=" + userId);

						final Intent timelineIntent = new Intent(host.getActivity(), TimeLineActivity.class);
						timelineIntent.putExtra("buddyUserId", userId.toString());
						timelineIntent.putExtra("INTENT_TIMELINE_VIEW", TimelineAdapter.TimelineFilter.CHATS_ONLY);
						timelineIntent.putExtra("DisplayNameKey", displayName);
						ArrayList<MediaDTO> items;
						// A single item from the viewer wins over the grid selection, and it is
						// cleared here so a later forward does not resend it.
						if (pendingMedia != null)
						{
							items = new ArrayList<MediaDTO>();
							items.add(pendingMedia);
							pendingMedia = null;
						}
						else
						{
							items = getSelectedMedia();
						}
						timelineIntent.putParcelableArrayListExtra("SELECTED_MEDIA_KEY", items);

						// The comm handler's user id is set before the dialog is shown, so it
						// changes even if the user then cancels.
						CommHandler.getInstance().setUserId(userId);
						new AlertDialog.Builder(host.getActivity())
							.setTitle(null)
							.setMessage(String.format(host.getActivity().getString(R.string.sharing_media_alert_title), contact.getDisplayName()))
							.setPositiveButton(R.string.share, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Only the Share button opens the timeline with the media;
									// Cancel just closes the dialog.
									host.getActivity().startActivity(timelineIntent);
								}
							})
							.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									LogManager.logger.debug("SharedMediaGalleryManager:handleActivityResult: onNegativeClick");
								}
							}).show();
					}
					catch (CallException e)
					{
						e.printStackTrace();
						pendingMedia = null;
						LogManager.logger.warn("RichMessageHelper:onActivityResult " + android.util.Log.getStackTraceString(e));
						Toast.makeText(KandyApplication.getInstance().getAppContext(), "Cannot forward the media", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					pendingMedia = null;
				}
				return true;

			case 343:
				// Only an OK result that carries the item continues the chain to the contact
				// picker; any other result changes nothing.
				if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("media_item"))
				{
					pendingMedia = data.getParcelableExtra("media_item");
					openContactPicker();
				}
				return true;

			default:
				break;
		}
		return false;
	}

	/**
	 * Redraws the current tab from the current adapter; reloadContent does exactly the same.
	 */
	public final void refreshContent()
	{
		updateTabContent(mediaAdapter, rootView);
	}

	public final void reloadContent()
	{
		updateTabContent(mediaAdapter, rootView);
	}

	/**
	 * Implemented by the screen that embeds the manager. onSelectionChanged receives true when at
	 * least one item is selected.
	 */
	public static interface SharedMediaHost
	{
		public void onSelectionChanged(boolean value);

		public Activity getActivity();
	}

	/**
	 * Builds a manager for one user. It inflates the layout with no parent, so the caller must add
	 * getRootView to a container. It then wires the tabs, the adapter's load callback, taps and
	 * long presses, and finally requests storage permission.
	 */
	@NonNull
	public static SharedMediaManager create(@NonNull UserId userId, boolean isPreview, @NonNull SharedMediaHost host)
	{
		SharedMediaManager manager = new SharedMediaManager();
		final SharedMediaManager msgMngr = manager;
		manager.previewMode = isPreview;
		manager.host = host;
		LogManager.logger.debug("SharedMediaGalleryManager:newInstance: userId : " + userId + ", isPreview : " + isPreview);
		manager.userId = userId;

		manager.rootView = LayoutInflater.from(KandyApplication.getInstance().getAppContext()).inflate(R.layout.shared_media_layout, null);

		/** TABS HANDLING*/
		final View imageTab = manager.rootView.findViewById(R.id.shared_media_image_tab);
		final View videoTab = manager.rootView.findViewById(R.id.shared_media_video_tab);
		if (imageTab != null)
		{
			// Each tab marks itself selected and the other one unselected, switches the adapter
			// filter, and redraws. Clicks do nothing before the adapter exists.
			imageTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (msgMngr.mediaAdapter != null)
					{
						imageTab.setSelected(true);
						videoTab.setSelected(false);

						msgMngr.mediaAdapter.setMediaType(GalleryFilter.IMAGES_ONLY);
						msgMngr.mediaAdapter.notifyDataSetChanged();
						msgMngr.updateTabContent(msgMngr.mediaAdapter, msgMngr.rootView);
					}
				}
			});
		}
		if (videoTab != null)
		{
			videoTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (msgMngr.mediaAdapter != null)
					{
						imageTab.setSelected(false);
						videoTab.setSelected(true);

						msgMngr.mediaAdapter.setMediaType(GalleryFilter.VIDEO_ONLY);
						msgMngr.mediaAdapter.notifyDataSetChanged();
						msgMngr.updateTabContent(msgMngr.mediaAdapter, msgMngr.rootView);

					}
				}
			});
		}

		/** INFLATE GALLERY ADAPTER*/
		final GridView gridView = (GridView) manager.rootView.findViewById(R.id.shared_media_gridview);
		if (msgMngr.mediaAdapter == null)
		{
			// Once the data loads, the tab matching the adapter's mode is marked selected and the
			// view is redrawn; that redraw is what first attaches the adapter to the grid.
			msgMngr.mediaAdapter = new MediaGalleryAdapter(msgMngr.userId, manager.rootView.getContext(), new GalleryImageAdapter.OnDataLoadedListener()
			{
				@Override
				public final void onDataLoaded(GalleryImageAdapter adapter)
				{
					MediaGalleryAdapter galleryAdapter = (MediaGalleryAdapter) adapter;
					if (GalleryFilter.VIDEO_ONLY.equals(galleryAdapter.getViewMode()))
					{
						videoTab.setSelected(true);
					}
					else
					{
						imageTab.setSelected(true);
					}
					msgMngr.updateTabContent(galleryAdapter, msgMngr.rootView);
				}
			});
		}
		else
		{
			gridView.setAdapter(msgMngr.mediaAdapter);
		}
		// In preview mode the adapter is told to limit what it shows.
		msgMngr.mediaAdapter.setLimited(msgMngr.previewMode);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				LogManager.logger.debug("SharedMediaGalleryManager:initSharedMediaView...onItemClick()");
				// In selection mode a tap toggles the item instead of opening it.
				if (msgMngr.selectionMode)
				{
					msgMngr.mediaAdapter.toggleSelection(position);

					// tell the host whether anything is selected
					msgMngr.notifyHost();

					// if no more selection, return to back mode, and enable long press listener
					if (msgMngr.mediaAdapter.getSelectedItems().size() == 0)
					{
						gridView.setOnItemLongClickListener(msgMngr.onItemLongClickListener);
						msgMngr.selectionMode = false;
					}
				}
				else
				{
					int itemType = msgMngr.mediaAdapter.getItemViewType(position);
					// Only items of view type 1 are opened. They are read as MediaDTO, and item.id
					// is used as their MIME type.
					if (itemType == 1)
					{
						final MediaDTO item = (MediaDTO) msgMngr.mediaAdapter.getItem(position);
						if (item != null && !item.selected)
						{
							// Videos go to any app that handles ACTION_VIEW for the uri and type,
							// and no result is expected back.
							if (item.id.startsWith("video"))
							{
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(item.uri, item.id);
								KandyApplication.getInstance().getRecentActivity().startActivity(intent);
							}
							else
							{
								// Items with a uri open in MediaViewActivity with request 343,
								// whose result may start forwarding. Any id not starting with
								// "image" is grouped as VIDEO.
								if (item.uri != null)
								{
									Intent intent = new Intent(KandyApplication.getInstance().getRecentActivity(), MediaViewActivity.class);
									intent.putExtra("file_uri", item.uri);
									if (item.id.startsWith("image"))
									{
										intent.putExtra(ImageFilterFragment.CROPPED_IMAGE_PATH, item.description);
										intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.IMAGE.name());
									}
									else
									{
										intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.VIDEO.name());
									}
									intent.putExtra("mime_type", item.id);
									intent.putExtra("MEDIA_VIEW_SHOW_ACTIONS_BUTTONS", true);
									intent.putExtra("media_item", item);

									KandyApplication.getInstance().getRecentActivity()
										.startActivityForResult(intent, 343);
								}
								else if (item.albumName != null)
								{
									// Items without a uri are looked up as chat events, using
									// albumName as the event uuid. The event's local file is used
									// if present; otherwise the file is downloaded first.
									ChatMessage message = (ChatMessage) EventsTable.getEventByUuid(item.albumName);
									if (message != null && message.getContent() != null)
									{
										if (message.getContent().localFile != null)
										{
											item.uri = message.getContent().localFile;
											Intent intent = new Intent(KandyApplication.getInstance().getRecentActivity(), MediaViewActivity.class);
											intent.putExtra("file_uri", item.uri);
											if (item.id.startsWith("image"))
											{
												intent.putExtra(ImageFilterFragment.CROPPED_IMAGE_PATH, item.description);
												intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.IMAGE.name());
											}
											else
											{
												intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.VIDEO.name());
											}
											intent.putExtra("mime_type", item.id);
											intent.putExtra("MEDIA_VIEW_SHOW_ACTIONS_BUTTONS", true);
											intent.putExtra("media_item", item);

											KandyApplication.getInstance().getRecentActivity()
												.startActivityForResult(intent, 343);
										}
										else
										{
											// Any earlier progress dialog is dismissed first, so
											// loadingDialog refers to the only one shown.
											if (msgMngr.loadingDialog != null && msgMngr.loadingDialog.isShowing())
												msgMngr.loadingDialog.dismiss();

											msgMngr.loadingDialog = TransparentProgressDialog.showNonCancelable(KandyApplication.getInstance().getRecentActivity(), null);
											KandyApplication.getInstance().getImManager().downloadMedia(message.getContent(), message.getUserId(), new DownloadCallback()
											{
												// This overload, taking an error code and reason,
												// closes the dialog and shows a toast without
												// opening the viewer.
												@Override
												public void a(int errorCode, String errorReason)
												{
													if (msgMngr.loadingDialog != null)
													{
														msgMngr.loadingDialog.dismiss();
													}
													Toast.makeText(KandyApplication.getInstance().getAppContext(), "Cannot download the full media", Toast.LENGTH_LONG).show();
												}

												// This overload closes the dialog and replaces
												// item.uri only when a uri arrives; otherwise the
												// viewer opens with the earlier null uri.
												@Override
												public void a(@Nullable Uri uriPath)
												{
													if (msgMngr.loadingDialog != null)
													{
														msgMngr.loadingDialog.dismiss();
													}
													if (uriPath != null)
														item.uri = uriPath;
													Intent intent = new Intent(KandyApplication.getInstance().getRecentActivity(), MediaViewActivity.class);
													intent.putExtra("file_uri", item.uri);
													if (item.id.startsWith("image"))
													{
														intent.putExtra(ImageFilterFragment.CROPPED_IMAGE_PATH, item.description);
														intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.IMAGE.name());
													}
													else
													{
														intent.putExtra("MEDIA_MIME_TYPE_GROUP", ChatMessageItem.MediaType.VIDEO.name());
													}
													intent.putExtra("mime_type", item.id);
													intent.putExtra("MEDIA_VIEW_SHOW_ACTIONS_BUTTONS", true);
													intent.putExtra("media_item", item);

													KandyApplication.getInstance().getRecentActivity()
														.startActivityForResult(intent, 343);
												}

												// Progress updates are ignored.
												@Override
												public void a(MessageProgress messageStatusInfo)
												{
												}
											});
										}
									}
								}
							}
						}
						else
						{
							// Reached when the item is null or already marked selected.
							LogManager.logger.warn("SharedMediaGalleryManager:initSharedMediaView...onItemClick() corrupted or unexisting item");
						}
					}
				}
			}
		});
		gridView.setOnItemLongClickListener(msgMngr.onItemLongClickListener);
		/** CHECK PERMISSIONS*/
		PermissionUtils.checkAndRequestPermissionIfNeeded(host.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE, 5557);
		return manager;
	}
	
	/**
	 * Progress dialog shown while a chat media file downloads; it is kept so that a later tap can
	 * dismiss it.
	 */
	TransparentProgressDialog loadingDialog;
}
