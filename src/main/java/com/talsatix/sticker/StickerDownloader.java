/*
 * Queues sticker downloads with the Android DownloadManager and installs the finished files into
 * sticker storage. enqueue stores each Download in pendingDownloads under the id the system
 * returns, and registers a completion receiver while that map is non-empty. When a completion
 * broadcast arrives, DownloadResultTask reads the row status and calls the Download's
 * processDownloadResult off the main thread. Back on the main thread it drops the system entry and
 * the map entry, and runs the callback only on success. A Download either copies one image
 * (FileDownloader) or unpacks a zip archive and renames its files to match the parsed package.json
 * (PackageZipDownloader).
 */
package com.talsatix.sticker;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.log.LogManager;
import com.talsatix.helpers.FileHelper;
import com.talsatix.util.PermissionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class StickerDownloader {
	private static final String TAG = "r";
	@NonNull
	private final Context context;
	@NonNull
	private final DownloadManager downloadManager;
	/**
	 * Maps each DownloadManager id to the Download that owns it; an entry lives from enqueue until
	 * the matching DownloadResultTask finishes, and an empty map means the receiver can be
	 * dropped.
	 */
	@NonNull
	private HashMap<Long, Download<?>> pendingDownloads = new HashMap<>(0);
	/**
	 * Non-null only while completion broadcasts are wanted; it is registered in enqueue and
	 * unregistered in onPostExecute once pendingDownloads is empty.
	 */
	@Nullable
	private BroadcastReceiver receiver;
	/**
	 * Supplies the storage resolver for target paths and the listener that is told about finished
	 * packages and stickers.
	 */
	private final DownloadContext downloadContext;
	@NonNull
	private final StickerWebServiceProvider fileNames;

	StickerDownloader(@NonNull Context context, DownloadContext downloadContext) {
		this.context = context;
		this.downloadContext = downloadContext;
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		fileNames = new StickerWebServiceProvider();
	}

	/**
	 * Read both before registering the receiver and after each completed download, to decide
	 * whether the receiver must be kept.
	 */
	final boolean hasActiveDownloads() {
		return !pendingDownloads.isEmpty();
	}

	/**
	 * Fetches a single image for the package; the callback runs only if the copy succeeds.
	 */
	final void downloadFile(final StickerPackage stickerPackage, final StickerDownloader.ResultCallback<StickerPackage> resultCallback) {
		enqueue(new FileDownloader(stickerPackage, resultCallback));
	}

	/**
	 * Fetches and unpacks the package archive; the callback runs only if every entry is extracted
	 * and renamed.
	 */
	final void downloadPackage(final StickerPackage stickerPackage, final StickerDownloader.ResultCallback<StickerPackage> resultCallback) {
		enqueue(new PackageZipDownloader(stickerPackage, resultCallback));
	}

	/**
	 * Both storage permissions are needed; without them the request is dropped after logging, and
	 * no callback ever fires. The receiver is registered before the system enqueue, so a
	 * completion broadcast cannot arrive before anyone is listening.
	 */
	private <T> void enqueue(@NonNull final Download<T> download) {
		boolean hasPermissionToWriteStorage =
				PermissionUtils.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
						&& PermissionUtils.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!hasPermissionToWriteStorage) {
			LogManager.error("StickersManager:download, NO PERMISSIONS to create temp file " + download);
			return;
		}

		if (!hasActiveDownloads() && receiver == null) {
			LogManager.verbose("StickersManager:download, registerReceiver: " + DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			receiver = new DownloadCompleteReceiver();
			context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

		// Duplicates are found by Download.equals, which compares the package value, so a second
		// request for a package already in flight is ignored and its callback is never attached.
		if (!containsDownload(download)) {
			final File destinationFile = downloadContext.getStorage().getRootDir();
			if (destinationFile != null) {
				String url = download.getUrl();
				// isPackage is inverted here: true means the system notification is hidden, false
				// means a titled, visible download.
				boolean isFileDownload = !download.isPackage();
				DownloadManager.Request request = createRequest(destinationFile, url, isFileDownload);
				Long downloadReference = downloadManager.enqueue(request);

				LogManager.verbose("StickersManager:download, start: url=" + url + " data=" + download
						+ ", ref=" + downloadReference + " destinationFile=" + destinationFile.getAbsolutePath());
				// The map entry is keyed by the returned id, which is the id the completion
				// broadcast later carries in EXTRA_DOWNLOAD_ID.
				pendingDownloads.put(downloadReference, download);
			} else {
				LogManager.error("StickersManager:download, failed to create temp file " + download);
			}
		} else {
			LogManager.warn("StickersManager:download, already is in progress " + download);
		}
	}

	/**
	 * Builds a throwaway PackageZipDownloader with no callback only for the equality test; because
	 * equals also checks the subclass, a FileDownloader for the same package does not count as
	 * queued.
	 */
	public final <T extends StickerPackage> boolean isQueued(T data) {
		return containsDownload(new PackageZipDownloader(data, null));
	}

	private <T> boolean containsDownload(Download<T> download) {
		return pendingDownloads.containsValue(download);
	}

	/**
	 * The system writes the file under the public Downloads directory using only the name of
	 * destinationFile, not its full path; the local URI read back later from the cursor is what
	 * gets copied.
	 */
	private DownloadManager.Request createRequest(File destinationFile, String url, boolean isFile) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				destinationFile.getName());

		request.setVisibleInDownloadsUi(false);

		// Titled file downloads show the URL as description; other requests hide the notification
		// entirely.
		if (isFile) {
			request.setTitle(destinationFile.getName());
			request.setDescription(url);
		} else {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}
		return request;
	}

	/**
	 * The constructor runs on the thread that calls execute, so pendingDownload is read from the
	 * map before the background step starts; doInBackground then does the file work off the main
	 * thread and onPostExecute cleans up on the main thread.
	 */
	private final class DownloadResultTask extends AsyncTask<Void, Void, Boolean> {

		private final long downloadId;
		@Nullable
		private final Download<?> pendingDownload;

		public DownloadResultTask(long downloadId) {
			this.downloadId = downloadId;
			this.pendingDownload = pendingDownloads.get(downloadId);
		}

		@Override
		protected final Boolean doInBackground(final Void... voids) {
			LogManager.debug("StickersManagerdoInBackground start  " + downloadId);

			boolean result = false;
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			if (cursor != null) {
				// The query filters by a single id, so normally one row is seen; rows with no
				// local URI are skipped and leave result false.
				while (cursor.moveToNext()) {
					final int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					final int DownloadStatus = cursor.getInt(statusColumnIndex);

					final int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
					final String DownloadStatusReason = cursor.getString(reasonColumnIndex);

					final String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (!TextUtils.isEmpty(localUri)) {
						final String tempFilePath = Uri.parse(localUri).getPath();
						long ref = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
						// Guards against a row whose id differs from the one queried; in that case
						// nothing is processed and the row counts as failed.
						Download<?> download = ref == downloadId ? pendingDownload : null;
						LogManager.debug("StickersManager:DownloadResultTask:doInBackground, tempFilePath =" + tempFilePath + " ref=" + ref);

						// Only a successful status leads to copying; any other status falls
						// through to the failure log with the reported reason.
						if (DownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
							if (download != null) {
								result = download.processDownloadResult(tempFilePath, downloadContext);
							}
						}

						// On failure no callback fires.
						if (result) {
							LogManager.info("StickersManager:DownloadResultTask:doInBackground, complete ref=" + downloadId + ", success, data=" + download);
							cursor.close();
							return result;
						} else {
							LogManager.warn("StickersManager:DownloadResultTask:doInBackground, failed ref=" + downloadId + ", status=" + DownloadStatus
									+ ", reason=" + DownloadStatusReason + ", data=" + download);
						}
					}
				}
				cursor.close();
			} else {
				LogManager.warn("StickersManager:DownloadResultTask:doInBackground, failed, no cursor for ref=" + downloadId);
			}

			LogManager.debug("StickersManagerdoInBackground end " + downloadId);
			return result;
		}

		/**
		 * Runs after the background step whether it succeeded or not, so the system entry and the
		 * map entry are always removed.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			// DownloadManager.remove also deletes the downloaded temp file, so this runs only
			// after the file was copied or extracted, or after the download failed.
			StickerDownloader.this.downloadManager.remove(downloadId);
			Download<?> remove = pendingDownloads.remove(downloadId);
			LogManager.debug("StickersManager:onDownloadComlete, ref=" + downloadId + ", removed=" + remove);

			// remove can be null when no map entry existed; then no callback runs even on success.
			if (result && remove != null) {
				remove.notifyCallback();
			}

			// The receiver stays registered while other downloads are still pending, since they
			// share the single completion receiver.
			if (!hasActiveDownloads()) {
				if (receiver != null) {
					context.unregisterReceiver(receiver);
					receiver = null;
				}
			}
		}
	}

	private final class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, @NonNull Intent intent) {
			// -1 is the fallback when the broadcast carries no id; such broadcasts and ids not in
			// pendingDownloads are ignored.
			long downloadReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			LogManager.debug("StickersManager:onReceive, downloadReference=" + downloadReference
					+ ", mDownloads.containsKey(downloadReference)=" + pendingDownloads.containsKey(downloadReference));

			if (downloadReference != -1 && pendingDownloads.containsKey(downloadReference)) {
				new DownloadResultTask(downloadReference).execute();
			}
		}
	}

	/**
	 * Holds the package being downloaded and an optional callback; subclasses choose the URL, the
	 * target file and the post-copy work, and their equals decides duplicate detection in enqueue.
	 */
	private static abstract class Download<T> {
		protected final T value;
		protected final ResultCallback<T> callback;

		public Download(T stickerPackage, ResultCallback<T> callback) {
			this.value = stickerPackage;
			this.callback = callback;
		}

		protected abstract String getUrl();

		/**
		 * @return true if the system download notification is hidden
		 */
		abstract boolean isPackage();

		/**
		 * Updates state and listeners after a successful copy
		 */
		abstract void finishDownload(DownloadContext downloadContext);

		/**
		 * Returns where the downloaded data ends up: a single file for FileDownloader, an
		 * extraction directory for PackageZipDownloader.
		 */
		abstract File resolveTargetFile(StickerFileResolver storage);

		/**
		 * A null callback, as used by isQueued, makes this a no-op.
		 */
		protected final void notifyCallback() {
			if (callback != null) callback.onResult(value);
		}

		/**
		 * Default copy used by FileDownloader: creates missing parent directories, then copies the
		 * temp file byte for byte to the resolved target.
		 */
		protected boolean copyToDestination(@NonNull String tempFilePath, @NonNull final DownloadContext downloadContext) {
			final File destination = resolveTargetFile(downloadContext.getStorage());
			final File destinationDir = destination.getParentFile();
			LogManager.debug("StickersManager:DownloadResultTask:copy, destinationDir =" + destinationDir + " destinationDir.exists()=" + destinationDir.exists());

			if (destinationDir != null && !destinationDir.exists()) {
				destinationDir.mkdirs();
			}

			final boolean result = FileHelper.copyFile(new File(tempFilePath), destination);
			return result;
		}

		/**
		 * Runs on the background thread; finishDownload is reached only when the copy or
		 * extraction reported true, so listeners never see a half-installed package.
		 */
		public final boolean processDownloadResult(@NonNull String tempFilePath, @NonNull final DownloadContext downloadContext) {
			final boolean copied = copyToDestination(tempFilePath, downloadContext);
			LogManager.debug("StickersManager:DownloadResultTask:processDownloadResult, copied00 =" + copied);
			if (copied) {
				finishDownload(downloadContext);
			}
			LogManager.debug("StickersManager:DownloadResultTask:processDownloadResult, copied1 =" + copied);
			return copied;
		}
	}

	/**
	 * Downloads a package as a zip, unpacks it into the package's storage directory, fills the
	 * package from its package.json and renames images to their final paths.
	 */
	private static final class PackageZipDownloader extends Download<StickerPackage> {
		public PackageZipDownloader(final StickerPackage stickerPackage, final ResultCallback<StickerPackage> callback) {
			super(stickerPackage, callback);
		}

		/**
		 * Uses the package's auto-download flag, so auto-downloaded packages get a hidden
		 * notification and others a visible one.
		 */
		@Override
		final boolean isPackage() {
			return value.isAutoDownload();
		}

		/**
		 * Picks which listener method to call from whether the listener already reports this
		 * package id as downloaded.
		 */
		@Override
		final void finishDownload(@NonNull final DownloadContext downloadContext) {
			final StickerEventListener downloader = downloadContext.getDownloader();
			if (downloader.isPackageDownloaded(value.getPackageId()))
				downloader.onPackageStateChanged(value, true);
			else
				downloader.onPackageUpdated(value);
		}

		@Override
		final File resolveTargetFile(@NonNull final StickerFileResolver storage) {
			return storage.getFile(value.getPackageId());
		}

		@Override
		protected final String getUrl() {
			return StickerWebServiceProvider.getCollectionUrl(value.getPackageId());
		}

		/**
		 * Equality depends only on the package value, which is what containsDownload and isQueued
		 * rely on.
		 */
		@Override
		public final boolean equals(@Nullable Object o) {
			if (o == null) return false;
			if (!(o instanceof PackageZipDownloader)) return false;
			final PackageZipDownloader downloader = ((PackageZipDownloader) o);
			return value.equals(downloader.value);
		}

		/**
		 * Unpacks every zip entry into the target directory: package.json is parsed into value,
		 * other files are written flat under their base name. A directory entry counts as success,
		 * and the loop stops at the first entry that fails; an archive with no entries leaves
		 * result false, so the directory is deleted.
		 */
		@Override
		protected final boolean copyToDestination(@NonNull String tempFilePath, @NonNull final DownloadContext downloadContext) {
			ZipInputStream in = null;
			InputStream is = null;
			Boolean result = false;
			try {
				LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, copy=" + tempFilePath);
				// Directory that receives the extracted files
				final File destinationFile = resolveTargetFile(downloadContext.getStorage());
				is = new FileInputStream(tempFilePath);
				in = new ZipInputStream(new BufferedInputStream(is));

				ZipEntry zipEntry;

				LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, in.available()=" + is.available());
				while ((zipEntry = in.getNextEntry()) != null) {
					LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, zipEntry=" + zipEntry.getName());
					if (zipEntry.isDirectory()) {
						result = true;
					} else {
						// Only the part after the last slash is kept, e.g. images/abc.png becomes
						// abc.png, which extractFile then saves as abc.
						String fileName = zipEntry.getName();
						final int slash = fileName.lastIndexOf('/');
						if (slash != -1) {
							fileName = fileName.substring(slash + 1);
						}

						// package.json is read straight from the open entry stream; since renaming
						// waits until after the loop, it may appear anywhere in the archive.
						if (TextUtils.equals("package.json", fileName)) {
							result = parseJson(in);
							LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, parseJson=" + result);
						} else {
							result = extractFile(in, fileName, destinationFile);
							LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, extractFile=" + result);
						}
					}
					// Close current entry
					in.closeEntry();
					// Stops at the first failed entry so the cleanup below deletes the partial
					// directory.
					if (result == false) break;
				}

				// Rename only after all entries are extracted and the JSON is parsed
				if (result) {
					result = renameFiles(downloadContext.getStorage(), destinationFile);
					LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:copyAndClose, renameFiles=" + result + " destination=" + destinationFile.getAbsolutePath());
				} else {
					LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:failed deleteeing, destination=" + destinationFile.getAbsolutePath());
					// delete folder in case something went wrong
					FileHelper.deleteFile(destinationFile);
				}
			} catch (IOException e) {
				// Any read or write error deletes the whole extraction directory, so no partial
				// package is left behind.
				LogManager.error("StickersDownloader.PackageZipDownloader:copy:  " + e.getLocalizedMessage());
				result = false;
				FileHelper.deleteFile(resolveTargetFile(downloadContext.getStorage()));
			} finally {
				FileHelper.closeQuietly(is);
				FileHelper.closeQuietly(in);
			}
			return result;
		}

		/**
		 * Moves each extracted file whose name equals an image uuid to its final location and
		 * records the new path in value or in the matching sticker. A sticker sharing the
		 * package's icon uuid reuses the renamed icon path instead of moving the file again.
		 * Returns false at the first rename that fails.
		 */
		private boolean renameFiles(@NonNull final StickerFileResolver stickerFileResolver, @NonNull final File destinationFile) {
			File destinatioFilePackageFile = null;
			final File[] files = destinationFile.listFiles();

			boolean ok = true;
			for (final File file : files != null ? files : new File[0]) {
				// The package icon is moved first, so that stickers sharing its uuid can use the
				// new icon path in the inner loop.
				if (TextUtils.equals(value.getImageUuid(), file.getName())) {
					destinatioFilePackageFile = stickerFileResolver.getPackageDir(value);
					ok = file.renameTo(destinatioFilePackageFile);
					if (ok) {
						value.setIconPath(destinatioFilePackageFile.getAbsolutePath());
					}
				}

				for (final Sticker sticker : value.getStickers()) {
					if (TextUtils.equals(sticker.getImageUuid(), value.getImageUuid())
							&& TextUtils.equals(sticker.getImageUuid(), file.getName())) {
						sticker.setImagePath(destinatioFilePackageFile.getAbsolutePath());
					} else if (TextUtils.equals(sticker.getImageUuid(), file.getName())) {
						final File destinatioFileStickerFile = stickerFileResolver.getStickerFile(sticker);
						ok = file.renameTo(destinatioFileStickerFile);
						if (ok) {
							sticker.setImagePath(destinatioFileStickerFile.getAbsolutePath());
						}
						// Only the first sticker with this uuid gets the file, since after the
						// rename the file no longer exists at its old path.
						break;
					}
				}

				if (!ok) {
					break;
				}
			}

			// When the archive held no icon, the first sticker's image path becomes the icon.
			if (TextUtils.isEmpty(value.getIconPath()) && value.getStickers().size() > 0) {
				value.setIconPath(value.getStickers().get(0).getImagePath());
				LogManager.debug("StickersManager:DownloadResultTask:renameFiles dont have image for group so putting first sticker immage");
			}

			return ok;
		}

		/**
		 * Writes the rest of the current zip entry to destinationFile under the entry name with
		 * its last extension cut off, e.g. abc.png becomes abc, so the file name matches the image
		 * uuid that renameFiles looks for. Returns false on any IOException.
		 */
		private static boolean extractFile(@NonNull final ZipInputStream in, @NonNull final String entryName, @NonNull final File destinationFile) {
			boolean result = false;
			String fileName = entryName;
			final int dot = fileName.lastIndexOf('.');
			if (dot != -1) {
				fileName = fileName.substring(0, dot);
			}

			try {
				if (!destinationFile.exists()) destinationFile.mkdirs();
				File file = new File(destinationFile, fileName);
				final FileOutputStream out = new FileOutputStream(file);
				try {
					final byte buffer[] = new byte[1028];

					// read on a ZipInputStream returns -1 at the end of the current entry, so only
					// this entry's bytes are written.
					for (int count = 0; (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
					}

					out.close();
				} finally {
					FileHelper.closeQuietly(out);
				}

				result = true;
				LogManager.debug("StickersDownloader.PackageZipDownloader:extractFile:  done=" + file);
			} catch (IOException ex2) {
				LogManager.error("StickersDownloader.PackageZipDownloader:extractFile:  " + ex2.getLocalizedMessage());
			}
			return result;
		}

		/**
		 * Reads the current entry as text and copies the fields of the parsed package into value,
		 * including the sticker list renameFiles works on. An empty entry, bad JSON or a read
		 * error returns false, which aborts extraction.
		 */
		private boolean parseJson(@NonNull ZipInputStream jsonEntryStream) {
			boolean jsonParsed = false;
			try {
				LogManager.debug("StickersManager:DownloadResultTask:copyAndClos:parseJson, jsonEntryStream=" + jsonEntryStream);
				final String jsonStr = FileHelper.readStreamToString(jsonEntryStream);
				if (!TextUtils.isEmpty(jsonStr)) {
					final StickerPackage layout = StickerPackage.fromJson(new JSONObject(jsonStr));
					value.setAutoDownload(layout.isAutoDownload());
					value.setCost(layout.getCost().doubleValue());
					value.setCurrency(layout.getCurrency());
					value.setDescription(layout.getDescription());
					value.setName(layout.getName());
					value.setImageUuid(layout.getImageUuid());
					value.setVersion(layout.getVersion());
					value.setStickers(layout.getStickers());
					jsonParsed = true;
				}
				LogManager.debug("StickersDownloader.PackageZipDownloader:parseJson: json=" + value);
			} catch (JSONException ex) {
				LogManager.error("StickersDownloader.PackageZipDownloader:parseJson:  " + ex.getLocalizedMessage());
			} catch (IOException ex) {
				LogManager.error("StickersDownloader.PackageZipDownloader:parseJson:  " + ex.getLocalizedMessage());
			}
			return jsonParsed;
		}

	}

	/**
	 * Downloads one image for the package and copies it to the package directory, where it becomes
	 * the icon.
	 */
	private static final class FileDownloader extends Download<StickerPackage> {
		public FileDownloader(final StickerPackage stickerPackage, final ResultCallback<StickerPackage> callback) {
			super(stickerPackage, callback);
		}

		@Override
		final File resolveTargetFile(@NonNull final StickerFileResolver storage) {
			return storage.getPackageDir(value);
		}

		/**
		 * The icon path stored in value and sent to the listener is the same path
		 * copyToDestination wrote to.
		 */
		@Override
		final void finishDownload(@NonNull final DownloadContext downloadContext) {
			final String iconPath = resolveTargetFile(downloadContext.getStorage()).getAbsolutePath();
			value.setIconPath(iconPath);
			downloadContext.getDownloader().onStickerDownloaded(value.getPackageId(), iconPath);
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (o == null) return false;
			if (!(o instanceof FileDownloader)) return false;
			final FileDownloader downloader = ((FileDownloader) o);
			return value.equals(downloader.value);
		}

		@Override
		protected final String getUrl() {
			return StickerWebServiceProvider.getContentUrl(value.getImageUuid());
		}

		/**
		 * Always true, so single-file downloads run with a hidden notification.
		 */
		@Override
		final boolean isPackage() {
			return true;
		}
	}

	/**
	 * Synchronous files download. Requires execution at worker thread.
	 *
	 * @param path           url of the file
	 * @param destination    file to store data
	 */
	public static void downloadFile(String path, @NonNull File destination) {
		// Errors are logged and swallowed; on failure the destination file is removed.
		InputStream is = null;
		OutputStream os = null;
		try {
			// Make sure the parent directory exists.
			final File parent = destination.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}

			// Copy the file contents.
			is = new URL(path).openStream();
			os = new FileOutputStream(destination);
			// Blocks until the whole response body is written; a partly written file is deleted in
			// the catch below.
			FileHelper.copyStream(is, os);
		} catch (IOException e) {
			LogManager.logger.error(TAG + ":download, failed " + e.getLocalizedMessage());
			destination.delete();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Called on the main thread from onPostExecute, and only after a successful download.
	 */
	public interface ResultCallback<T> {
		void onResult(T value);
	}

	/**
	 * Both getters are used without null checks in enqueue, the copy steps and finishDownload.
	 */
	public interface DownloadContext {
		@Nullable
		StickerFileResolver getStorage();

		@Nullable
		StickerEventListener getDownloader();
	}
}
