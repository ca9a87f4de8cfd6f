/*
 * Loads contact and profile images and puts them into ImageViews. displayContactImage shows a
 * cached bitmap at once if one exists. Otherwise it tags the view and runs LoadBitmapTask on a
 * five-thread pool, which calls getContactBitmap and posts a DisplayBitmapTask to the main thread.
 * There, isReusedView drops the result if the view has since been tagged for someone else.
 * getContactBitmap tries the contact's thumbnail, the static cache, the contact's image URI, the
 * native photo, then a stored thumbnail file. Profile change events evict cache entries and view
 * tags.
 */
package com.talsatix.ui.addressbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.ProfileManager.ProfileChangeListener;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.ContactsManager.ContactBuildMode;
import com.talsatix.db.ContactsTable;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.log.LogManager;
import com.talsatix.ChatManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader implements ProfileChangeListener {

	public static final String TAG = ImageDownloader.class.getSimpleName();
	
	/**
	 * Maps each view to the key of the image it should show. Weak keys let discarded views drop
	 * out of the map without explicit removal.
	 */
	private Map<ImageView, String> viewTags;

    /**
     * A single scale type is shared by every view this singleton fills; null leaves each view's
     * own setting in place.
     */
    @Nullable
	ImageView.ScaleType scaleType = null;
	
	/**
	 * Static, so every caller and getBitmapCache share one cache, keyed by native contact id or by
	 * user id name.
	 */
	@NonNull public static BitmapLruCache bitmapCache = new BitmapLruCache();
	/**
	 * Maps a user id name to the cache key its bitmap was last stored under. This lets
	 * showCachedImage reach a bitmap stored under a contact id when it only has a user id.
	 */
	private Map<String, String> contactKeys;
	
	@NonNull public static BitmapLruCache getBitmapCache() {
		return bitmapCache;
	}
	
	// thread pool to download and decode bitmaps
	ExecutorService executor;
	// handler to set Bitmaps
	private Handler mainHandler;
	
	private static ImageDownloader instance;
    @Nullable
	private Bitmap profileBitmap;

	// singleton
	private ImageDownloader() {

		viewTags = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		contactKeys = Collections.synchronizedMap(new HashMap<String, String>());
		// Five worker threads do lookups and decoding, and the main-looper handler brings view
		// updates back to the UI thread.
		executor = Executors.newFixedThreadPool(5);
		mainHandler = new Handler(Looper.getMainLooper());
		ProfileManager.getInstance().addListener(this);
	}
	
	public static ImageDownloader getInstance() {
		if (instance == null)
			instance = new ImageDownloader();
		return instance;
	}

	public final void displayContactImage(String tag, UserId userId, ImageView view) {
	
		// On a cache hit the image is shown synchronously. On a miss the view is tagged first, so
		// isReusedView can tell later whether the view still wants this image when the background
		// load finishes.
		if (!showCachedImage(tag, userId, view)) {
			// set tag to ImageView
			tagView(view, resolveKey(userId, tag));
			// get and display bitmap on a background thread
			ImageRequest request = new ImageRequest(tag, userId, view);
			executor.submit(new LoadBitmapTask(request));
		}
	}

	/**
	 * Evicts cached bitmap with userId
	 * @param userId
	 */
	public static void evictCachedBitmap(@NonNull final UserId userId) {
		// Removes only the user-id-name entry; a copy stored under the contact id stays cached.
		bitmapCache.remove(userId.getName());
	}
	
	@Nullable
	public static Bitmap getCachedBitmap(String tag) {
		return bitmapCache.get(tag);
	}

	public final boolean showCachedImage(String tag, @Nullable UserId userId, @Nullable ImageView view) {
		// A non-numeric or negative tag is replaced by the key recorded for the user. Example: tag
		// "-1" for user u1, mapped to "42", looks up "42", and falls back to "u1" if that misses.
		// Returns true only when a view was given and a bitmap was found.
		if (parseTag(tag) == null || parseTag(tag) < 0l) {
			if (userId != null && contactKeys.get(userId.getName()) != null) {
				tag = contactKeys.get(userId.getName());
			}
		}

		Bitmap cachedBitmap = bitmapCache.get(tag);
		
		if (cachedBitmap == null && userId != null) {
			cachedBitmap = bitmapCache.get(userId.getName());
		}
		
		if (view != null && cachedBitmap != null) {
			// make sure the image goes to the right place
			tagView(view, resolveKey(userId, tag));
			view.setImageBitmap(cachedBitmap);
			applyScaleType(view);
			view.setVisibility(View.VISIBLE);
			return true;
		}
		
		return false;
	}
	
	@Nullable
	private static Long parseTag(String tag) {
		try {
			return Long.valueOf(tag);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	private void applyScaleType(@NonNull ImageView view) {
		if (scaleType != null){
			view.setScaleType(scaleType);
		}
	}
	
	public final void setScaleType(ImageView.ScaleType type) {
		scaleType = type;
	}

	/**
	 * tag must be a decimal number or parseLong throws; negative ids return null.
	 */
	public static Bitmap loadNativeContactImage(String tag) {
		
		Bitmap cachedBitmap = null;
		long contactID = Long.parseLong(tag);
		if (contactID >= 0) {
			ExtensionsLoader extensions = new ExtensionsLoader();
			ContentResolver cr = KandyApplication.getInstance().getContentResolver();
			cachedBitmap = extensions.getContactsLoader().loadContactImage(cr, contactID);
		} else {
			LogManager.verbose("ImageDownloader:getBitmap cant get image for contact with no native contact ID");
		}
		
		return cachedBitmap;
	}

	/**
	 * Evicts the cached images and view tags of the changed contact.
	 *
	 * @param userId User id of the contact
	 */
	@Override
	public final void onProfileChanged(@Nullable final UserId userId) {
		
		LogManager.info("ImageDownloaderonContactProfileChanged: ");
		
		if (userId != null) {

			// The returned contact's id is read below, so this lookup must not give null.
			GsmContact contact = ContactsManager.getContactByUserId( userId, ContactBuildMode.IF_NOT_BUILT);
			
			bitmapCache.remove(userId.getName());
            // Removing the tags leaves those views untagged, and isReusedView never treats an
            // untagged view as reused, so pending loads still display.
            removeImageViews(userId.getName());

			// The contact-id entry is removed only for positive native ids; other contacts are
			// cached under their user id name alone.
			if (contact.getContactId() > 0) {
				bitmapCache.remove(String.valueOf(contact.getContactId()));
                removeImageViews(String.valueOf(contact.getContactId()));
			}
		}
	}

	@Override
	public final void onProfileUpdated() {
		// Cleared first, so getCachedProfileBitmap returns null if the reload fails.
		profileBitmap = null;
		reloadUserProfileBitmap(KandyApplication.getInstance().getAppContext());
	}

	private void removeImageViews(String userId) {
		// Matching views are collected first and removed afterwards, so the key set is not
		// modified while it is being iterated.
		Set<ImageView> views = viewTags.keySet();
		List<ImageView> toRemove = new ArrayList<ImageView>();
		for (ImageView view : views) {
			if (viewTags.get(view).equals(userId)) {
				toRemove.add(view);
			}
		}
		
		LogManager.info("ImageDownloader: removeImageView:  remove " + toRemove.size() + " instances from chach size" + viewTags.size());
		
		for (int i = 0; i < toRemove.size(); i++) {
			viewTags.remove(toRemove.get(i));
		}
		
		LogManager.info("ImageDownloader: removeImageView:  remove " + toRemove.size() + " new size: " + viewTags.size());
	}
	
	@Nullable
	public final Bitmap getContactBitmap(UserId userId) {
		// Tag "-1" sends the lookup by user id.
		return getContactBitmap(new ImageRequest(userId));
	}
	
	@Nullable
	public final Bitmap getContactBitmap(long contactId) {
		// A negative contactId comes with no user id, so getContactBitmap logs an error and
		// returns null.
		return getContactBitmap(new ImageRequest(String.valueOf(contactId), null, null));
	}

	/**
	 * Runs on worker threads from LoadBitmapTask, and also directly for callers of the public
	 * overloads. An empty tag or one at most -1 selects lookup by user id; any other tag is parsed
	 * as a native contact id. The tag is then replaced by the resolved contact's id.
	 */
	@Nullable
	public final Bitmap getContactBitmap(@NonNull final ImageRequest imageRequest) {

		String tag = imageRequest.tag;
		UserId userId = imageRequest.userId;
		
		// if request image by user id
		GsmContact contact;
		if (TextUtils.isEmpty(tag) || Long.parseLong(tag) <= -1)  {
			if (userId == null){
				LogManager.error("ImageDownloader::getContactBitmap: no user id or contact id were provided");
				return null;
			}
			contact = ContactsManager.getContactByUserId(userId, ContactBuildMode.IF_NOT_BUILT);
		} // else request image by contact id
		else {
			contact = ContactsManager.getContactByNativeId(Long.parseLong(tag), ContactBuildMode.IF_NOT_BUILT);
		}
		
		tag = Long.toString(contact.getContactId());
		
		String URL = null;
		if (contact.getFringRecord() != null && contact.getFringRecord().getImageUri() != null) {
			URL = contact.getFringRecord().getImageUri().toString();
		}
	
		// find in cache
		Bitmap cachedBitmap = null;
		
		// A contact with a negative id and a user id is cached by user id name; every other
		// contact is cached by its contact id. Example: id 42 gives "42", and id -1 with user u1
		// gives "u1".
		String cacheKey = (contact.getContactId() < 0 && contact.getUserId() != null) ? contact.getUserId().getName() : String.valueOf(contact.getContactId());
		   
		// A thumbnail already held by the contact wins. It is cached under the user id name, and
		// that name is mapped to itself in contactKeys.
		if (contact.getUserId() != null) {
			cachedBitmap = contact.getThumbnail();
			if (cachedBitmap != null) {
				bitmapCache.put(contact.getUserId().getName(), cachedBitmap);
				contactKeys.put(contact.getUserId().getName(), contact.getUserId().getName());
			}
		}
		
		if (cachedBitmap == null) {
			cachedBitmap = bitmapCache.get(cacheKey);
		}
		
		if (cachedBitmap == null) {
			
			// Remote image decoding is gated by the feature flag. Decode errors are logged and
			// fall through to the native photo.
			if (FeatureConfig.getBoolean2("feature_enable_profile_image_sync")) {
				if (!TextUtils.isEmpty(URL)) {
					try {
						cachedBitmap = decodeOrientedBitmap(KandyApplication.getInstance().getAppContext(), Uri.parse(URL));
					} catch (IOException e) {
						LogManager.error("ImageDownloaderrun: " + e.getLocalizedMessage());
					}
				}
			}
			
			if (cachedBitmap == null) {
				LogManager.info("ImageDownloader:run: not in cache");
				cachedBitmap = loadNativeContactImage(tag);
			}
			
			// Only contacts with a user id are cached here; a bitmap found for a contact without
			// one is returned but not stored.
			if (contact.getUserId() != null) {
				if (cachedBitmap != null) {
					LogManager.info("ImageDownloader:image found");
					bitmapCache.put(cacheKey, cachedBitmap);
					contactKeys.put(contact.getUserId().getName(), cacheKey);
				}
				else {
					// load from file system
					userId = contact.getUserId();
					// Falls back to a thumbnail file named by the contact's image id in the
					// contacts table. It uses the local file if it exists, otherwise the path
					// fetchFile returns.
					ContactsTable table = (ContactsTable) KandyApplication.getInstance().getDataBase().getTable("Contacts_Table_v1");
					String imageId = table.getImageId(userId);
					String imagePath = null;
					
					if (imageId != null) {
						File file = ChatManager.getThumbnailFile(userId.getName());
						if (file.exists()) {
							imagePath = file.getAbsolutePath();
						} else {
							imagePath = KandyApplication.getInstance().getImManager().fetchFile(file, imageId);
						}
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
						cachedBitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
					}
					
					// The entry is stored even when decoding gave null. sizeOf counts null as zero
					// bytes, and get then returns null like a miss.
					bitmapCache.put(cacheKey, cachedBitmap);
					contactKeys.put(contact.getUserId().getName(), cacheKey);
				}
			}
			
		} else {
			LogManager.info("ImageDownloader:run:  image was in cache");
		}
		
		return cachedBitmap;
	}

	private static String resolveKey(@Nullable final UserId userId, String tag) {
		// Views are tagged by user id name when one is known, and by the tag otherwise.
		return userId != null ? userId.getName() : tag;
	}

	/**
	 * Runs on the main thread through mainHandler. The constructor always sets checkReuse true, so
	 * each run first asks isReusedView.
	 */
	final class DisplayBitmapTask implements Runnable {

		ImageRequest request;
		Bitmap bitmap;
		// in case that we cancel display task when the list item is already
		// reused by another view
		boolean checkReuse;
		
		public DisplayBitmapTask(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
			checkReuse = true;
		}

		@Override
		public final void run() {
			if (checkReuse && isReusedView(request)) {
				return;
			}

			if (bitmap != null) {
				applyScaleType(request.view);
				request.view.setImageBitmap(bitmap);
				request.view.setVisibility(View.VISIBLE);
			}
		}
	}

	private void tagView(@Nullable ImageView view, @NonNull final String tag) {
		// "-1" marks a lookup with no contact id, and such views keep whatever tag they already
		// had.
		if (view != null && !tag.equals("-1")) {
			viewTags.put(view, tag);
		}
	}

	/**
	 * A view counts as reused when its tag differs from the request tag and also from the
	 * request's user id name, if any. Example: a request with tag "-1" for u1 tagged the view
	 * "u1", which matches the name, so the image displays. If the view was since tagged "u2", it
	 * is skipped.
	 */
	final boolean isReusedView(@NonNull final ImageRequest request) {
		
		String tag = viewTags.get(request.view);
		
		if (tag != null && !tag.equals(request.tag)) {
			// if image request by user id
			if (request.userId != null) {
				if (!tag.equals(request.userId.getName())) {
					LogManager.info("ImageDownloader:  run: image reused tag: " + tag);
					return true;
				}
			} else {
				LogManager.info("ImageDownloader:  run: image reused tag: " + tag);
				return true;
			}
		}
		
		return false;
	}

	final class LoadBitmapTask implements Runnable {
		ImageRequest request;

		LoadBitmapTask(ImageRequest imageRequest) {
			request = imageRequest;
		}

		@Override
		public final void run() {
			// try to find cached bitmap
			Bitmap cachedBitmap = getContactBitmap(request);
			
			// display if found
			if (cachedBitmap != null) {
				DisplayBitmapTask bitmapTask = new DisplayBitmapTask(cachedBitmap, request);
				// On a miss nothing is posted, so the view keeps its current image. Requests
				// without a view only fill the cache.
				if (request.view != null) {
					mainHandler.post(bitmapTask);
				}

			}
		}
	}

	/**
	 * Bundles what a load needs; view is null for lookups that only return a bitmap.
	 */
	private final class ImageRequest { // request to load & display an image
		
		public UserId userId;
		public String tag;
		public String fallbackKey;
		public ImageView view;
		
		public ImageRequest(String tag, UserId userId, ImageView view) {
			this.tag = tag;
			this.view = view;
			this.userId = userId;
		}
		
		public ImageRequest(UserId userId) {
			this("-1", userId, null);
			// currenty not using it, NOTNeed anymore
			this.fallbackKey = null;
		}
	}
	
	/**
	 * Loads lazily, and tries again on each call while the bitmap is still null.
	 */
	@Nullable
	public final Bitmap getUserProfileBitmap(@NonNull Context context) {
		if(profileBitmap != null){
			return profileBitmap;
		}
		
		reloadUserProfileBitmap(context);
		
		return profileBitmap;
	}
	
	@Nullable
	public final Bitmap getCachedProfileBitmap() {
		return profileBitmap;
	}
	
	/**
	 * Reloads the user profile bitmap from the stored photo uri or the default profile photo uri.
	 */
	public final void reloadUserProfileBitmap(@NonNull Context context) {
		// A failed decode leaves profileBitmap as it was, which is null right after
		// onProfileUpdated.
		try {
			String photoUri = KandyApplication.getInstance().getStartPreferences().getString("user_profile_photo", null);
			profileBitmap = decodeOrientedBitmap(context, !TextUtils.isEmpty(photoUri) ? Uri.parse(photoUri) : ProfileManager.getProfilePhotoUri(null));
		} catch (IOException e) {
			LogManager.error("ImageDownloader:reloadUserProfileImage:  " + e.getLocalizedMessage());
		}
	}
	
	public final void setProfileBitmap(Bitmap profileBitmap) {
		this.profileBitmap = profileBitmap;
	}

	/**
	 * Decodes in two passes over two streams: first only the bounds, then the pixels. The pixels
	 * are subsampled when either side exceeds 720 after accounting for rotation. Throws
	 * IOException when decoding yields null, but returns null on a SecurityException.
	 */
	public static Bitmap decodeOrientedBitmap(@NonNull final Context ctx, @NonNull Uri photoUri) throws IOException {
		InputStream inputStream = null;
		try {
			ContentResolver contentResolver = ctx.getContentResolver();

			inputStream = contentResolver.openInputStream(photoUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int transParentWidth, transParentHeight;

			int orientation = getOrientation(ctx, photoUri);

			// Width and height are swapped for quarter turns, so the 720 limit applies to the
			// image as it will be displayed.
			if (orientation == 90 || orientation == 270) {
				// Rotate the width, height
				transParentWidth = options.outHeight;
				transParentHeight = options.outWidth;
			} else {
				transParentWidth = options.outWidth;
				transParentHeight = options.outHeight;
			}

			Bitmap photoBitmap;
			inputStream = contentResolver.openInputStream(photoUri);
			if (transParentWidth > 720 || transParentHeight > 720) {
				float tempWidth = (float) transParentWidth;
				float tempHeight = (float) transParentHeight;

				// inSampleSize is the truncated larger ratio. Example: 1440x1000 gives max(2.0,
				// 1.39) = 2, decoding at 720x500. 1000x800 gives 1, so that image is still decoded
				// at full size.
				float maxRes = Math.max(tempWidth / 720, tempHeight / 720);

				options = new BitmapFactory.Options();
				options.inSampleSize = (int) maxRes;

				photoBitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} else {
				photoBitmap = BitmapFactory.decodeStream(inputStream);
			}

			inputStream.close();
			if (null == photoBitmap) {
				LogManager.error(
						"UpdatePhotoTask:getCorrectlyOrientedImage:  bitmap is  " + photoBitmap + " from uri " + photoUri);
				throw new IOException("Bitmap is null");
			}

			// rotate the image
			if (orientation > 0) {
				// Both -1 from a failed lookup and 0 skip rotation; createBitmap with filtering
				// returns the rotated bitmap.
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
			}
			return photoBitmap;
		} catch (SecurityException e) {
			LogManager.error("UserMenuFragment.UpdatePhotoTask:getCorrectlyOrientedImage:  " + e.getLocalizedMessage());
			if (inputStream != null) {
				inputStream.close();
			}
			return null;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	
    /**
     * Returns the orientation of the image from the content provider, or from its Exif data
     * when the content provider returns no cursor.
     * 
     * @param context
     * @param photoUri
     * @return The orientation or -1 if the cursor holds no orientation
     */
	private static int getOrientation(Context context, Uri photoUri) {
		// Only a cursor with exactly one row and the orientation column yields a value. A cursor
		// with zero or several rows gives -1.
		int orientation = -1;
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor cursor = context.getContentResolver().query(photoUri, orientationColumn, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(orientationColumn[0]);
			if (cursor.getCount() == 1 && columnIndex >= 0) {
				cursor.moveToFirst();
				orientation = cursor.getInt(columnIndex);
				cursor.close();
				return orientation;
			} else {
				cursor.close();
			}
		} else {
			// The uri path is used as a file path, so a uri that does not name a readable file
			// ends in readExifRotation's IOException branch and gives 0.
			return readExifRotation(photoUri.getPath());
		}
		// orientation could not be read from the cursor
		LogManager.debug("ImageDownloader: getOrientation: failed to get the image orientation");
		return -1;
	}

	/**
	 * Converts the Exif orientation tag to degrees. A missing tag (default 1), flips and an
	 * unreadable file all give 0.
	 */
	private static int readExifRotation(@NonNull String imagePath) {

    	int orientation = 0;
    	
		try {
	        // Create File object from imagePath
	        File photo = new File(imagePath);
	
	        // Create ExifInterface with absolute path of photo file
	        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
	        orientation = exif.getAttributeInt("Orientation", 1);
        
	        switch (orientation) {
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	        		orientation = 90;
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		orientation = 180;
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		orientation = 270;
	        		break;
	        	default:
	        		orientation = 0;
	        }
		} catch (IOException e) {
			LogManager.warn(TAG + ":getCameraPhotoOrientation exception: " + e.getLocalizedMessage());
		}

        return orientation;
	}
}
