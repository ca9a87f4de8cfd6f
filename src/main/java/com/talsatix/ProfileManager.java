/*
 * Keeps the app's copy of user profiles in step with the SDK's profile service. It fetches the
 * signed-in user's profile and other users' profiles, downloads or deletes their photos in local
 * storage, and persists names, photo server ids and DID mappings to preferences and database
 * tables. The own profile goes through fetchProfileImage. Other users go through
 * loadUserProfileImage or refreshProfiles, and both hand each response to downloadProfileIfNeeded
 * on a new thread. Photo downloads run through downloadProfileImage and end in
 * ProfileDownloadCallback, which tells change listeners or evicts a cached bitmap. The listener
 * list exists only between onScreenHidden and onScreenShown, so notifications sent outside that
 * window reach no one.
 */
package com.talsatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixroto.kandy.api.services.chats.MessageProgress;
import com.ixroto.kandy.api.services.chats.FileMessageFactory;
import com.ixroto.kandy.api.services.chats.KandyMessageType;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.DownloadCallback;
import com.ixroto.kandy.api.services.events.MessageProgressCallback;
import com.ixroto.kandy.api.services.profile.UserProfileApi;
import com.ixroto.kandy.api.services.profile.ReadReceiptSetting;
import com.ixroto.kandy.api.services.profile.ReadReceiptSettingListener;
import com.ixroto.kandy.api.services.profile.UserProfileInfo;
import com.ixroto.kandy.api.services.profile.UserProfileResultCallback;
import com.ixroto.kandy.api.services.profile.VoicemailGreetingsCallback;
import com.ixroto.kandy.api.services.profile.ProfileListResultCallback;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.ContactDidTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.ContactRowDTO;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProfileManager extends AbstractChatHandler implements ReadReceiptSettingListener {
	/**
	 * Own-profile entries keyed by user name. Only fetchProfileImage fills it, and only when a
	 * user id could be built; no method in this class reads it back.
	 */
	@NonNull HashMap<String, UserProfile> profiles = new HashMap<>();
	/**
	 * Callback for profile requests and photo downloads; only onFailure must be overridden, and
	 * the other methods do nothing by default. Which method fires depends on the path: a removed
	 * photo ends in onProfileLoaded, a finished download in onSuccess, and a changed stored
	 * profile in onProfileLoadedWithChange.
	 */
	public static abstract class ProfileCallback {
		/**
		 * Called once the profile image was downloaded.
		 * Be careful not to provide heavy processing here
		 */
		public void onSuccess(Uri profileData){}
		/**
		 * Called once request failed for some reason
		 */
		public abstract void onFailure(final int responseCode, final String errorMessage);

		/**
		 * Called when downloading progress is updated
		 * Won't be called if used cached image
		 */
		public void onProgress(com.ixroto.kandy.api.services.c.TransferProgress messageStatusInfo) {}

		/**
		 * Called when the profile image was removed
		 */
		public void onProfileLoaded(UserProfile profile) {
		}
		/**
		 * Called when the stored profile was changed.
		 * "versionChanged" parameter indicates if the profile name was changed
                 *
		 */
		public void onProfileLoadedWithChange(UserProfile profile, boolean versionChanged) {

		}

		/**
		 * Called when the profile request or the image download failed
		 */
		public void onError(int responseCode, String errorMessage) {

		}
	}
	/**
	 * Lazily creates the single instance with an unsynchronized null check.
	 */
	public static ProfileManager getInstance() {
		if (instance == null)
			instance = new ProfileManager();
		return instance;
	}
	@Override
	public void onScreenHidden() {
		super.onScreenHidden();
		// A fresh empty list is created each time the screen is hidden, so listeners added earlier
		// are dropped, and addListener works only until onScreenShown. CopyOnWriteArrayList lets
		// the background threads in downloadProfileIfNeeded iterate while others add or remove.
		listeners = new CopyOnWriteArrayList<>();
		// Passes this manager, as a ReadReceiptSettingListener, to the profile service's a();
		// onScreenShown passes it to b().
		com.ixroto.kandy.api.KandySdk.getServices().getProfile().a(this);
	}

	@Override
	public void onScreenShown() {
		super.onScreenShown();
		com.ixroto.kandy.api.KandySdk.getServices().getProfile().b(this);
		// Clearing and then nulling the list turns addListener, removeListener and every
		// notification loop into no-ops until the screen is hidden again.
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}

	/**
	 * onProfileUpdated fires when the own photo download finishes; onProfileChanged carries the
	 * user whose photo or name changed.
	 */
	public interface ProfileChangeListener {
		void onProfileUpdated();
		void onProfileChanged(UserId userId);
	}

        /**
        *  Retrieves current user profile image from profile service and saves it to predefined image
        *  storage.
        *
        * @param imageUri - Uri of image file to store the profile image. To get the default Uri,
        *               call getProfilePhotoUri method.
        */
	public void fetchProfileImage(final Uri imageUri, @Nullable final ProfileCallback callback) {
		// Asks the profile service for the signed-in user's profile. On success it may persist the
		// nickname, download or delete the photo, and replace the DID table from g(). A null
		// result reports onProfileLoadedWithChange(null, true), and a failed request reports
		// onError.
		final UserProfileApi profileService = com.ixroto.kandy.api.KandySdk.getServices().getProfile();
		profileService.a(wrapListener(new UserProfileResultCallback() {
			@Override
			public void a(@Nullable UserProfileInfo userProfileParams) {
				if (userProfileParams != null) {

					UserProfile profile = null;
					UserId user  = null;
					try {
						// If the user id cannot be built, user stays null: a profile is still
						// built around the null id and may get its name, but it is not put into
						// profiles.
						user = new UserId(KandyApplication.getInstance().getUsername(),TServiceId.EOFServiceId);
					}
					catch (Exception e){
						LogManager.logger.warn("MenuActivity::setupDrawerContent  cannot create userId. error : " + e);
					}
										profile = new UserProfile(user);
					// The nickname from b() is stored only if it is non-empty and the
					// domain-user-name feature is off; otherwise the stored name and the profile
					// name stay as they were.
					if (!StringUtils.isEmpty(userProfileParams.b()) && !FeatureConfig.getBoolean("feature_enable_show_domain_user_name")) {
						// persist the own name. only the nickname is supported, the Kandy name is the domain name
						KandyApplication.getInstance().getStartPreferences().edit().putString("user_profile_name", userProfileParams.b()).commit();
						profile.setUserProfileName(userProfileParams.b());
					}

					final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
					// The last saved photo server id decides the case against e(). A non-null e()
					// that differs from it means a new photo to download. A null e() with a
					// non-empty saved id means the photo was removed. Anything else leaves the
					// file and the UI alone. Example: an empty saved id with non-null e() takes
					// the download path, while an empty saved id with null e() does nothing.
					String savedImageId = prefs.getString("user_profile_photo_server_id", "");
					if (userProfileParams.e() != null && !savedImageId.equals(userProfileParams.e().toString())) {
						// The new id is committed before the download starts. If the download
						// fails, ProfileDownloadCallback resets the id to empty, so the next fetch
						// sees a difference and retries.
						prefs.edit()
								.putString("user_profile_photo_server_id", userProfileParams.e().toString())
								.commit();
						downloadProfileImage(userProfileParams, imageUri, wrapListener(new ProfileDownloadCallback(callback)));

					} else if (userProfileParams.e() == null && !StringUtils.isEmpty (savedImageId)) { // image was deleted from the BE
						// delete previous image
						deleteProfileImage(imageUri);
						if (callback != null)
							callback.onProfileLoaded(null);                 
					} // else UI will not be updated
					// g() is parsed as private profile JSON. When it carries DID data, the DID
					// table is replaced with that data, which is the reverse of updateDidMappings.
					// A null DID list leaves the table untouched.
					if (userProfileParams.g() != null) {
						ProfilePrivateData privateData = new ProfilePrivateData();
						privateData.initFromJson(userProfileParams.g());
						List<DIDMapping> didData = privateData.getDidData();
						List<ContactRowDTO> dtos = new ArrayList<>();
						if (didData != null) {
							for (DIDMapping d: didData)
								 dtos.add(ContactRowDTO.fromPhoneInfo(d));
							((ContactDidTable) KandyApplication.getInstance().getDataBase().getTable("Contact_Did_Table")).replaceAll(dtos);
						}
					}
					if (user != null)
						profiles.put(user.getName(), profile);
				} else {

					if (callback != null)
						callback.onProfileLoadedWithChange(null, true);

				}


			}

			@Override
			public void a(int errorCode, String reason) {
				LogManager.logger.error("FringProfileManagergetUserProfileImage"+": onRequestFailed: " + " " + reason);
				if (callback != null)
					callback.onError(errorCode, reason);
			}


		}));
	}

	/**
	 * Requests one user's profile and, on success, hands it to downloadProfileIfNeeded on a new
	 * thread with the same callback. A null userId fails at once with code 2002 and sends no
	 * request. A failed request reports onFailure, not onError as fetchProfileImage does.
	 */
	public void loadUserProfileImage(@Nullable final UserId userId, @Nullable final ProfileCallback callback) {
		if (userId == null){
			if (callback != null)
				callback.onFailure(2002, "invalid userId parameter. Cannot be null");
			return;
		}
		UserAddress userUri = UserIdConverter.toKandyRecord(userId);
		final UserProfileApi profileService = com.ixroto.kandy.api.KandySdk.getServices().getProfile();
		profileService.a(userUri, wrapListener(new UserProfileResultCallback() {

			@Override
			public void a(@NonNull final UserProfileInfo params) {
				// downloadProfileIfNeeded reads and writes the database, so it runs off the
				// callback thread. Each response gets its own thread, and there is no ordering
				// between them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						downloadProfileIfNeeded(params, userId, callback);
					}
				}).start();
			}

			@Override
			public void a(int errorCode, String reason) {
				LogManager.logger.error("FringProfileManagergetUserProfileImage"+": onRequestFailed: " + " " + reason);
				if (callback != null)
					callback.onFailure(errorCode, reason);
			}

		}));
	}

	/**
	 * Readers copy this field into a local first, so a concurrent assignment to null after the
	 * check cannot break a loop midway.
	 */
	@Nullable private List<ProfileChangeListener> listeners;
	/**
	 * Silently ignored while the list is null, so listeners must be added after onScreenHidden.
	 */
	public void addListener(ProfileChangeListener listener) {
		if (listeners != null)
			listeners.add(listener);
	}
	public void removeListener(ProfileChangeListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}
 
        /**
        * Refreshes the profiles of the given users using the profile service
        */
	public void refreshProfiles(@Nullable List<UserId> userIds) {
		// A null list, or one that converts to no addresses, sends no request. Each successful
		// response is processed on a new thread; failures of the whole request and of each user
		// are only logged.
		final List<UserAddress> userUris = new ArrayList<>();
		if (userIds != null)
			for (UserId userId: userIds)
				userUris.add(UserIdConverter.toKandyRecord(userId));
		if (!userUris.isEmpty()){
			final UserProfileApi profileService = com.ixroto.kandy.api.KandySdk.getServices().getProfile();
			ProfileListResultCallback listener = new ProfileListResultCallback() {
				@Override
				public void a(@Nullable final List<UserProfileInfo> userProfiles) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (userProfiles != null && !userProfiles.isEmpty()) {
								for (final UserProfileInfo profileParams : userProfiles) {
									// The user id is rebuilt from the record in f() with KandyMessageType.CHAT.
									UserId userId = UserIdConverter.fromKandyRecord(profileParams.f(),KandyMessageType.CHAT);
									// Users are checked one after another on the same thread, with
									// a callback that only logs failures, so changes reach the app
									// through the listeners alone.
									downloadProfileIfNeeded(profileParams, userId, new ProfileCallback() {
										@Override
										public void onFailure(int responseCode, String errorMessage) {
											LogManager.logger.error("FringProfileManageronRequestFailed: " + "responseCode" + responseCode + "error:" + errorMessage);

										}
									});
								}
							}
						}
					}).start();
				}

				@Override
				public void a(final int responseCode, final String errorMessage) {
					LogManager.logger.error("FringProfileManageronRequestFailed: " + errorMessage);
				}

			};

			// This callback is wrapped in UserProfileListWrapper with this manager, rather than
			// through wrapListener as the other requests are.
			profileService.a(userUris, new UserProfileListWrapper(this, listener));
		}
	}

        /**
         * Updates the stored profile of the given user from the received profile params
         */
	public boolean downloadProfileIfNeeded(@NonNull UserProfileInfo userProfileParams,
											@NonNull UserId userId,
											@Nullable ProfileCallback callback) {
		// needToUpdate tracks a name change and profileImageNeedToUpdate tracks a photo change.
		// Either one causes a database save, listener notices and a callback, and the method
		// returns their OR.
		boolean needToUpdate = false;
		boolean profileImageNeedToUpdate = false;
		final FringContactsTable contactsDB = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
		// A user with no stored profile gets a new one. There, a non-null e() marks the photo for
		// update, and an empty b() still marks the profile for saving so the new row gets written.
		UserProfile profile = contactsDB.getProfile(userId);
		Uri imageFile = ProfileManager.getProfilePhotoUri(userId.getName());
		if (profile == null) {
			profile = new UserProfile(userId);
			if (userProfileParams.e() != null) {
                                profileImageNeedToUpdate = true;
			}
			if (StringUtils.isEmpty(userProfileParams.b()))
				needToUpdate = true;
		}

		// new image was uploaded
		if (userProfileParams.e() != null && !userProfileParams.e().toString().equals(profile.getProfileImageServerId())) {
                 LogManager.logger.debug("FringProfileManagerdownloadProfileIfNeeded: "
                        +" prepare listeners to be updated with new image");
			final List<ProfileChangeListener> currentListeners = listeners;
			if (userId != null && currentListeners != null) {
				for (ProfileChangeListener listener: currentListeners) {
					listener.onProfileChanged(userId);
				}
			}
                        profileImageNeedToUpdate = true;;
			profile.setProfileImageServerId (userProfileParams.e().toString());
			profile.setImageUri(imageFile);

			// download the image
			downloadProfileImage(userProfileParams, imageFile, new ProfileDownloadCallback(userId,callback));


		} else if (userProfileParams.e() == null && profile.getProfileImageServerId() != null) { // check if image was deleted from the BE
                     deleteProfileImage(imageFile);
			profile.setProfileImageServerId ("");
			profile.setImageUri(Uri.EMPTY);
			profileImageNeedToUpdate = true;
			final List<ProfileChangeListener> currentListeners = listeners;
			if (userId != null && currentListeners != null) {
				for (ProfileChangeListener listener: currentListeners)
					listener.onProfileChanged(userId);
			}
			else if (userId != null){
				// evict the cached bitmap of the removed image
				KandyApplication.getInstance().getSharedConfig().evictCachedBitmap(userId);
			}

		}
		// The name from b() replaces the stored one only when the contact-name-from-user-name
		// feature is off; a null b() never clears a stored name.
		if (userProfileParams.b() != null && !userProfileParams.b().equals(profile.getUserProfileName()) && !FeatureConfig.getBoolean("feature_enable_get_contact_name_from_user_name_parameter")) {
			needToUpdate = true;
			profile.setUserProfileName(userProfileParams.b());
		}

			LogManager.logger.verbose("FringProfileManagergetUserProfileByUserId: " + "onRequestSuccess: " + userProfileParams.toString() + " is  image changed " + profileImageNeedToUpdate + ", is name changed:" + needToUpdate);

		// Saves the profile, tells listeners, refreshes the cached display name in the events
		// table from the contact for this user id, and only then calls back. Example: a known user
		// whose response has the same photo id and a new name gives needToUpdate true and
		// profileImageNeedToUpdate false. The result is onProfileLoadedWithChange(profile, true)
		// and a true return. onProfileLoaded also fires when the photo changed and the stored id
		// is now empty, which is the removal case.
		if (profileImageNeedToUpdate || needToUpdate) { // need to update profile database
			contactsDB.saveProfile(profile);
			final List<ProfileChangeListener> currentListeners = listeners;
			if (userId != null && currentListeners != null) {
                    // Notify listeners that UI should update profile name and image
				for (ProfileChangeListener listener: currentListeners)
					listener.onProfileChanged(userId);
			}
			GsmContact contact = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.IF_NOT_BUILT);
			EventsTable ft = (EventsTable)KandyApplication.getInstance().getDataBase().getTable(EventsTable.TABLE_NAME);
			// the name the app shows for the contact, as a new message of hers gets it (getDisplayName
			// is the contact's fringName, which only a call's chosen number sets)
			ft.updateCachedDisplayName(contact.getName(), contact.getUserId());

			if (callback != null) {
                   		callback.onProfileLoadedWithChange(profile, needToUpdate);
                    		if (profileImageNeedToUpdate && StringUtils.isEmpty(profile.getProfileImageServerId())) // Image was deleted
					callback.onProfileLoaded(profile);
			}


		}
		return profileImageNeedToUpdate || needToUpdate;
	}

	/**
	 * The request downloads the file named by e() into profileURI. On success, the Uri is stored
	 * back into userProfileParams before the callback runs. If that store throws, the callback
	 * receives nothing.
	 */
	private void downloadProfileImage(@NonNull final UserProfileInfo userProfileParams, Uri profileURI, @Nullable final DownloadCallback callback) {
		try {

			// The image content is built with empty text and the target Uri, then given e() to
			// name the file to fetch. An SdkException during this setup reports code 2002 to the
			// callback; one raised after a successful download is only logged.
			com.ixroto.kandy.api.services.c.ImageContent image = FileMessageFactory.b("", profileURI);
			image.a(userProfileParams.e());
			com.ixroto.kandy.api.KandySdk.getServices().getCloudStorage().a(image, wrapListener(new DownloadCallback() {
				@Override
				public void a(@NonNull Uri imageData) {
					try {
						userProfileParams.a(imageData);
						LogManager.logger.info("FringProfileManagergetUserProfileImage"+": onRequestSucceeded:" + imageData.toString());
						if (callback != null)
							callback.a(imageData);
					} catch (com.ixroto.kandy.api.d.SdkException e) {
						LogManager.logger.error("FringProfileManagergetUserProfileImage"+": KandyIllegalArgumentException:" + e.getLocalizedMessage());
					}
				}
				@Override
				public void a(@NonNull MessageProgress messageStatusInfo) {

					if (callback != null)
						callback.a(messageStatusInfo);
				}

				@Override
				public void a(int errorCode, String reason) {
					LogManager.logger.error("FringProfileManagergetUserProfileImage"+": onRequestFailed: err");
					if (callback != null)
						callback.a(errorCode, reason);
				}
			}));
		} catch (com.ixroto.kandy.api.d.SdkException e) {
                   	 e.printStackTrace();
                   	 if (callback != null)
                   	 	callback.a(2002, e.getLocalizedMessage());
		}
	}

	@Nullable
	public static String getProfileName() {
		// Returns the nickname saved by fetchProfileImage, or null if none was ever saved.
		return KandyApplication.getInstance().getStartPreferences().getString("user_profile_name", null);
	}
	/**
	 * Sends the whole local DID table to the profile service as private-data JSON, set through b()
	 * on new params; fetchProfileImage later reads it back from g(). Progress and outcome are only
	 * logged, so a failed upload changes nothing in the app's state.
	 */
	public void updateDidMappings() {
		List<ContactRowDTO> allDids = ((ContactDidTable) KandyApplication.getInstance().getDataBase().getTable("Contact_Did_Table")).getAllDids();
		UserProfileInfo userProfileParams = new com.ixroto.kandy.api.services.profile.UserProfileParams();
		ProfilePrivateData ppd = new ProfilePrivateData();
		List<DIDMapping> didMapping = new ArrayList<>();
		for (ContactRowDTO d: allDids) {
			DIDMapping map = new DIDMapping();
			map.setDid(d.did);
			map.setPhoneNumber(d.phoneNumber);
			didMapping.add(map);			
		}
		
		ppd.setDidData (didMapping);
		userProfileParams.b(ppd.toJson());
		LogManager.logger.debug("FringProfileManagerupdateDidMappings: " + userProfileParams);
		com.ixroto.kandy.api.KandySdk.getServices().getProfile().a(userProfileParams, new MessageProgressCallback() {
			@Override
			public void a(MessageProgress messageStatusInfo) {
				LogManager.logger.debug("FringProfileManageronProgressUpdate: " );
			}

			@Override
			public void a() {
				LogManager.logger.debug("FringProfileManageronRequestSucceded: ");
			}

			@Override
			public void a(int responseCode, String errorMessage) {
				LogManager.logger.error("FringProfileManageronRequestFailed: ");
			}
		});

	}

    @Override
    public void a(
            @NonNull ReadReceiptSetting allowSendReadProfileParams) {
        LogManager.logger.debug("FringProfileManager:onAllowSendReadChanged "
                + " allowSendReadEvent = " + allowSendReadProfileParams);
        // Setting changes from the profile service are persisted only when the read-report feature
        // is on; h() gives the new allow flag.
        if (!FeatureConfig.getBoolean("featureEnable_chat_read_report"))
            return;
        boolean sendRead = allowSendReadProfileParams.h();
        persistReadAllowed(sendRead);
    }

    public void setReadReportAllowed(final boolean sendRead, @Nullable final OperationCallback callback) {
        // With the read-report feature off, this returns without calling the callback. Otherwise
        // the preference is written only after the server confirms, so a failure leaves the stored
        // value unchanged.
        if (!FeatureConfig.getBoolean("featureEnable_chat_read_report"))
            return;
        CommHandler.getInstance().updateAllowSendRead(sendRead, wrapListener(new OperationCallback() {
            @Override
            public void a() {
                persistReadAllowed(sendRead);
                if (callback != null)
                    callback.a();
            }

            @Override
            public void a(int responseCode, String errorMessage) {
                if (callback != null)
                    callback.a(responseCode, errorMessage);
            }
        }));

    }
    public static boolean isReadNotificationAllowed() {
        // Defaults to true when the flag was never stored.
        return KandyApplication.getInstance().getStartPreferences().getBoolean("allow_read_notification", true);
    }

    private static void persistReadAllowed(boolean sendRead) {
        LogManager.logger.debug("FringProfileManager:setSendReadAllowed  allowReadNotification = " + sendRead);
        // apply() writes asynchronously, unlike the commit() calls elsewhere in this class.
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("allow_read_notification", sendRead).apply();

    }

    /*
    *  Profile image is stored in local storage. The folder where it is stored is
    *  userName i.e It is one for any given userId.
    */
    public static Uri getProfilePhotoUri(String userName) {

        String photoUrl = "";
        // Example: the user name user1 gives the relative name user1, a separator and
        // profile_photo, with a png extension in the PROFILE folder. An empty or null name gives
        // profile_photo alone, the same file getProfilePhotoFile names. A null file from
        // FileHelper yields Uri.EMPTY.
        if (!TextUtils.isEmpty(userName)) {
            photoUrl = userName + File.separator + "profile_photo";
        } else {
            photoUrl = "profile_photo";
        }
        File image = FileHelper.createMediaFileByExtension(FileHelper.FolderType.PROFILE,
                photoUrl, FileHelper.FileExtensionType.png);
        if (image == null){
            LogManager.logger.error("Failed to create a profile photo file");
            return Uri.EMPTY;
        }
        // Parent folders are created so a download can write the file straight away.
        image.getParentFile().mkdirs();
        return Uri.fromFile(image);

    }

    /* The default profile photo is not user specific and is kept in a separate folder
    */

    public static File getDefaultProfilePhotoFile() {
        File image = FileHelper.createMediaFileByExtension(FileHelper.FolderType.OTHERS,
                "profile_photo", FileHelper.FileExtensionType.png);
        // May return null; folders are created only when a file object was made.
        if (image != null) {
            image.getParentFile().mkdirs();
        }
        return image;

    }

    public static Uri getDefaultProfilePhotoUri() {
        File image = getDefaultProfilePhotoFile();
        // Uri.EMPTY is returned when no file could be made.
        if (image == null){
            LogManager.logger.error("Failed to create a profile photo file");
            return Uri.EMPTY;
        }
        return Uri.fromFile(image);

    }

    public static @Nullable File getProfilePhotoFile() {
        // Unlike getProfilePhotoUri, this creates no folders and returns a null file as is.
        return FileHelper.createMediaFileByExtension(FileHelper.FolderType.PROFILE,
                "profile_photo", FileHelper.FileExtensionType.png);

    }

    /**
     * Deletes an image file, based on its uri
     */
    private static void deleteProfileImage(@Nullable Uri profileImageUri) {
        LogManager.logger.debug("FringProfileManager : "
                + "downloadProfileIfNeeded(): deleteing user's profile image with uri: "+profileImageUri);
        // A null Uri is only logged; otherwise the file at its path is deleted.
        if (profileImageUri != null) {
            FileHelper.deleteFile(new File(profileImageUri.getPath()));
        }
    }
    
    private static ProfileManager instance;
    private ProfileManager() {}
 

    /**
     * Bridges cloud storage download events to a ProfileCallback. A null userId marks the own
     * profile from fetchProfileImage: success notifies onProfileUpdated, and failure clears the
     * saved photo server id so the next fetch downloads again. A set userId only evicts that
     * user's cached bitmap on success.
     */
    public final class ProfileDownloadCallback extends DownloadCallback {
       private ProfileCallback listener;
       @Nullable private UserId userId;

       public ProfileDownloadCallback(ProfileCallback listener) {
           super();
           this.listener = listener;
           this.userId = null;
        }

        public ProfileDownloadCallback(UserId userId,ProfileCallback listener) {
		 super();
		 this.listener = listener;
                 this.userId = userId;
         }

            @Override
            public void a(Uri imageUri) {

            if (this.userId == null) {
                final List<ProfileChangeListener> currentListeners = listeners;
                if (currentListeners != null) {
                    for (ProfileChangeListener listener : currentListeners) {
                        listener.onProfileUpdated();
                    }
                }
            } else {
                KandyApplication.getInstance().getSharedConfig().evictCachedBitmap(this.userId);
            }
                if (listener != null) {
                    listener.onSuccess(imageUri);
                }
            }
            @Override
            public void a(MessageProgress Message) {
                if (listener != null)
                    listener.onProgress(Message);
            }

            @Override
            public void a(int errorCode, String reason) {
                if (listener != null)
                    listener.onError(errorCode, reason);
                if (this.userId == null)
                    KandyApplication.getInstance().getStartPreferences().edit().putString("user_profile_photo_server_id", "").commit();
            }
    }

    public static @Nullable Bitmap getDefaultProfileBitmap(@NonNull Context context) {
        ImageDownloader downloader = KandyApplication.getInstance().getSharedConfig();
        // The scale type is set on the shared downloader, so it stays CENTER_CROP for later users
        // of that object.
        downloader.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap defaultBitmap =   downloader.getUserProfileBitmap(context);
        return defaultBitmap;
    }
    
    /**
     * Asks the profile service for the greetings, downloads the personal one if present (otherwise
     * key) into the file at getVoiceMailUri, and reports plain success or failure to callback,
     * which must not be null. Progress is ignored. An SdkException while preparing the download is
     * only logged, so callback gets no answer in that case.
     */
    public void getVoiceMailGreeting(final OperationCallback callback) {
	     LogManager.logger.debug("FringProfileManager:getVoiceMailGreeting");
	     com.ixroto.kandy.api.KandySdk.getServices().getProfile().a(new VoicemailGreetingsCallback() {
		     @Override
		     public void a(String key, @Nullable String value) {
			     LogManager.logger.debug("FringProfileManager:system: "+key+" personal "+value);
			     String greeting = (value != null)? value:key;
			     Uri voiceMailUri = getVoiceMailUri();
			     try {
				     com.ixroto.kandy.api.services.c.FileContent fm = FileMessageFactory.a("", voiceMailUri);
				     fm.a(greeting);
				     // uriCallback turns download results into OperationCallback calls; the
				     // wrapped callback below logs and then forwards to it.
				     final DownloadCallback uriCallback = new DownloadCallback(){
					     @Override
					     public void a(int responseCode, String errorMessage) {
						     callback.a(responseCode, errorMessage);
					     }

					     @Override
					     public void a(MessageProgress messageStatusInfo) {
					     }

					     @Override
					     public void a(Uri uri){
						     LogManager.logger.debug("FringProfileManager:succeed: ");
						     callback.a();
					     }
				     };
				     com.ixroto.kandy.api.KandySdk.getServices().getCloudStorage().b(fm, wrapListener(new DownloadCallback() {
					     @Override
					     public void a(@NonNull Uri imageData) {
						     LogManager.logger.info("FringProfileManagerdownloadVoiceMailGreeting"+": onRequestSucceeded:" + imageData.toString());
						     if (uriCallback != null)
							     uriCallback.a(imageData);
					     }
					     @Override
					     public void a(@NonNull MessageProgress messageStatusInfo) {

						     if (uriCallback != null)
							     uriCallback.a(messageStatusInfo);
					     }

					     @Override
					     public void a(int errorCode, String reason) {
						     LogManager.logger.error("FringProfileManagerdownloadVoiceMailGreeting"+": onRequestFailed: err");
						     if (uriCallback != null)
							     uriCallback.a(errorCode, reason);
					     }
				     }));

			     } catch (com.ixroto.kandy.api.d.SdkException e) {
				     LogManager.logger.error("FringProfileManager:KandyIllegalArgumentException exception: "+e.getLocalizedMessage());
			     }
		     }

		     @Override
		     public void a(int responseCode, String errorMessage) {
			     callback.a(responseCode, errorMessage);
		     }
	     });
    }

    /**
     * Same pattern as getVoiceMailUri with a different file name; getVoiceMailGreeting downloads
     * into getVoiceMailUri's file, not this one.
     */
    public static Uri getVoiceMailGreetingUri() {
        File voiceMail = FileHelper.createMediaFileByExtension(FileHelper.FolderType.FILES,
                "voicemail_greeting_message", FileHelper.FileExtensionType.amr);
        if (voiceMail == null){
            LogManager.logger.error("Failed to create a voice mail greeting file");
            return Uri.EMPTY;
        }
        voiceMail.getParentFile().mkdirs();
        return Uri.fromFile(voiceMail);
    }

    public static Uri getVoiceMailUri() {
        File voiceMail = FileHelper.createMediaFileByExtension(FileHelper.FolderType.FILES,
                "voicemail", FileHelper.FileExtensionType.amr);
        if (voiceMail == null){
            LogManager.logger.error("Failed to create a voice mail greeting file");
            return Uri.EMPTY;
        }
        voiceMail.getParentFile().mkdirs();
        return Uri.fromFile(voiceMail);
    }
}
