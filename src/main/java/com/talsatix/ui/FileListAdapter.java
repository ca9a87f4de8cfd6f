/*
 * Lists the files of one directory for selection, keeping only names that match an optional
 * case-insensitive prefix and files whose type has an icon. setPath stores the directory and
 * starts a scan; loadFiltered scans it on a new thread and posts the finished list back to the UI
 * thread to swap in. Each item carries its own selected flag, and selectedCount is kept in step
 * with those flags so the count can be read without a scan. getSelectedUris turns the flagged
 * items into file Uris.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.log.LogManager;
import com.talsatix.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Copy-on-write, so loops such as the one in getSelectedUris walk a fixed snapshot and never
	 * throw ConcurrentModificationException if the list is replaced meanwhile.
	 */
	private CopyOnWriteArrayList<FileItem> items;
	/**
	 * Stays null until setPath is called, and loadFiltered does nothing while it is null.
	 */
	private String currentPath;
	private int selectedCount;

	public FileListAdapter(Context context)
	{
		currentPath = null;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new CopyOnWriteArrayList<>();
		selectedCount = 0;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/**
	 * Flips the item's flag and moves selectedCount by one in the same direction, so two calls on
	 * one index restore both the flag and the count.
	 */
	public void toggleSelection(int i)
	{
		FileItem item = items.get(i);
		if (item != null) {
			item.selected ^= true;
			if (item.selected) {
				selectedCount++;
			} else {
				selectedCount--;
			}
			notifyDataSetChanged();
		}
	}

	public ArrayList<Uri> getSelectedUris()
	{
		ArrayList<Uri> uris = new ArrayList<>();
		for (FileItem item : items) {
			if (item.selected) {
				uris.add(Uri.fromFile(new File(item.path)));
			}
		}
		return uris;
	}

	public int getSelectedCount()
	{
		return selectedCount;
	}

	/**
	 * Resets every flag and the count together, so getSelectedUris returns an empty list
	 * afterwards.
	 */
	public void clearSelection()
	{
		for (FileItem item : items) {
			if (item.selected) {
				item.selected = false;
			}
		}
		selectedCount = 0;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		// A recycled row whose tag is not a FileViewHolder keeps holder as null here, and a new
		// holder is then built from that row's own child views.
		FileViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.files_item, null);
		} else if (view.getTag() instanceof FileViewHolder) {
			holder = (FileViewHolder) view.getTag();
		}

		if (holder == null) {
			holder = new FileViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.file_type_image);
			holder.nameView = (TextView) view.findViewById(R.id.file_name_text);
			holder.sizeView = (TextView) view.findViewById(R.id.file_size_text);
			holder.dateView = (TextView) view.findViewById(R.id.file_date_text);
			view.setTag(holder);
		}

		FileItem item = items.get(i);
		if (item != null) {
			holder.icon.setImageResource(ChatFileMessage.getIconForExtension(item.type));
			holder.nameView.setText(item.name);
			holder.sizeView.setText(item.size);
			holder.dateView.setText(item.date);
			// The background is set in both branches because a recycled row may still carry the
			// previous item's selected background.
			if (item.selected) {
				view.setBackgroundResource(R.drawable.files_item_bg_selector);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return view;
	}

	public void setPath(String path)
	{
		currentPath = path;
		LogManager.logger.debug("FileListAdapter:loadFiles: setup path " + path);
		loadFiltered(null);
	}

	public void loadFiltered(final String namePattern)
	{
		if (currentPath == null) {
			return;
		}

		// A null or empty pattern turns filtering off, so every file with a known icon is listed.
		final boolean isFiltered = !TextUtils.isEmpty(namePattern);
		LogManager.logger.debug("FileListAdapter:loadFilesFiltered: filter " + namePattern);
		// Scans the directory on a worker thread and refreshes the list on the UI thread
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				File dir = new File(currentPath);
				File[] files = dir.listFiles();
				final List<FileItem> tempList = new ArrayList<>();
				// listFiles returns null when the path is not a readable directory; that case and
				// an empty directory both end up posting an empty list.
				if ((files != null) && (files.length > 0)) {
					for (File file : files) {
						String path = file.getPath();
						LogManager.logger.debug("FileListAdapter:loadFilesFiltered: file " + path);
						String name = file.getName();
						// Case-insensitive prefix match: pattern "Re" keeps "report.pdf" but drops
						// "old_report.pdf".
						if (!isFiltered || name.toLowerCase().startsWith(namePattern.toLowerCase())) {
							String type = com.ixroto.kandy.message.file.ContentTypeResolver.getFileExtension(path);
							// Files whose extension has no icon in ChatFileMessage are skipped.
							if (ChatFileMessage.hasIconForExtension(type)) {
								FileItem item = new FileItem();

								item.path = path;

								item.name = name;
								item.type = type;

								Context context = KandyApplication.getInstance().getAppContext();
								item.size = Formatter.formatFileSize(context, file.length());

								Calendar timeMod = Calendar.getInstance();
								timeMod.setTimeInMillis(file.lastModified());
								long days = TimeUtils.daysBetween(Calendar.getInstance().getTimeInMillis(),
										timeMod.getTimeInMillis());
								// A day difference of 0 or 1 from the time helper shows the
								// localized today or yesterday string; any other value shows the
								// day, the full month name and the four-digit year.
								if (days == 0) {
									item.date = KandyApplication.getInstance().getStringResource(R.string.date_today);
								} else if (days == 1) {
									item.date = KandyApplication.getInstance().getStringResource(R.string.date_yesterday);
								} else {
									item.date = DateFormat.format("dd MMMM yyyy", timeMod).toString();
								}
								tempList.add(item);
								LogManager.logger.debug("FileListAdapter:loadFilesFiltered: add " + item.name);
							}
						}
					}
				}
				// The whole listing is replaced and the count reset, since every new item starts
				// unselected.
				// The replacement and notifyDataSetChanged have to run on the UI thread, so they are
				// posted to the application's UI handler.
				KandyApplication.getInstance().getUiHandler().post(new Runnable() {
					@Override
					public void run()
					{
						items.clear();
						items.addAll(tempList);
						selectedCount = 0;
						notifyDataSetChanged();
					}
				});

			}
		};
		new Thread(r).start();
	}

	public final class FileItem {
		public String path;
		String name;
		String size;
		String date;
		String type;
		boolean selected = false;
	}

	private final class FileViewHolder {
		ImageView icon;
		TextView nameView;
		TextView sizeView;
		TextView dateView;

	}
}
