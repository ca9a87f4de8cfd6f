/*
 * Holds one user's profile. The UserId is fixed at construction. The name, image Uri, server-side
 * image id and contact sub-category start as null and can be set later. toString prints every
 * field on its own line after the inherited identity string.
 */
package com.talsatix;

import android.net.Uri;
import android.support.annotation.NonNull;

public final class UserProfile {

	private String userProfileName;
	private UserId userId;
	private Uri imageUri;
	private String profileImageServerId;
	private String contactSubCategory;

	public UserProfile(UserId userId) {
		super();
		// userId has no setter, so it keeps the value passed here for the life of the object.
		this.userId = userId;
	}


	public final String getUserProfileName() {
		return userProfileName;
	}


	public final void setUserProfileName(String userProfileName) {
		this.userProfileName = userProfileName;
	}

	public final UserId getUserId() {
		return userId;
	}

	public final Uri getImageUri() {
		return imageUri;
	}

	public final void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public final String getProfileImageServerId() {
		return profileImageServerId;
	}

	public final void setProfileImageServerId(String profileImageServerId) {
		this.profileImageServerId = profileImageServerId;
	}

	public final String getContactSubCategory() {
		return contactSubCategory;
	}

	public final void setContactSubCategory(String contactSubCategory) {
		this.contactSubCategory = contactSubCategory;
	}

	@NonNull
	@Override
	public final String toString() {
		// The class extends Object directly, so super.toString() gives the class name and hash
		// code. Fields that were never set print as null.
		return String.format("super.toString(): %s\n\tmUserProfileName: " +
						"%s\n\tmUserId: %s\n\tmImageUri: %s\n\tmProfileImageServerId: " +
						"%s\n\tmContactSubCategory: %s",
				super.toString(),
				this.userProfileName, this.userId, this.imageUri,
				this.profileImageServerId, this.contactSubCategory);
	}

}
