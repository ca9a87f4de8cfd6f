/*
 * Holds a user's credentials and profile. The API key and secret are cached in fields and written
 * through to PreferenceStore under "user_api_key" and "user_api_secret", and their getters fall
 * back to the stored value when the field is empty. The device id is not stored here but read from
 * DeviceInfo2 on each call, apart from the Kandy device id field. The domain falls back to the one
 * held by KandyCore's state manager. The one-letter overrides and the alias methods delegate to
 * the named accessors, so each value has one storage point.
 */
package com.ixroto.kandy.api.services.events;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.storage.PreferenceStore;

/**
 * KandyUser class is a POJO object(JSon to JAVA) for 
 * user/subscriber information details
 */

public final class User implements KandyUser, z, UserDetails {

	
	
	/**
	 * Set by setAccessToken, a(String) and setUserAccessToken, and held only in memory, unlike the
	 * API key and secret.
	 */
	private String accessToken;
	private String userApiKey;
	private String userApiSecret;
	/**
	 * Set only through setKandyDeviceId and separate from the native id that getDeviceId returns.
	 */
	private String kandyDeviceId;
	private String userId;
	private String user;
	private String password;
	private String pushGcmRegistrationId;
	private String phoneNumber;
	private String virtualPhoneNumber;
	private String countryCode;
	private String firstName;
	private String lastName;
	private String email;
	private String domainName;

	@Override
	public final String getKandyDeviceId() {
		return kandyDeviceId;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public final String getDeviceId() {
		// Queries the DeviceInfo2 singleton each time, so the result is not cached in this object.
		return DeviceInfo2.getInstance().getDeviceInfo().getNativeDeviceId();
	}

	public final String getUserApiKey() {
		if (!TextUtils.isEmpty(userApiKey)) {
			KandyLog.logDebug("KandyUser", "getUserApiKey: from cache");
			return userApiKey;
		} else {
			KandyLog.logDebug("KandyUser", "getUserApiKey: from SP");
			// With nothing stored, the default passed is the field itself, so this returns null or
			// "".
			return PreferenceStore.getInstance().getString("user_api_key", userApiKey);
		}
		
	}

	public final void setUserApiKey(final String userApiKey) {
		this.userApiKey = userApiKey;
		// Null or empty input sets the field but keeps the stored key, so the getter then returns
		// the earlier stored key.
		if (!TextUtils.isEmpty(userApiKey)) {
			KandyLog.logDebug("KandyUser", "setUserApiKey: userApiKey: " + userApiKey);
			PreferenceStore.getInstance().putString("user_api_key", userApiKey);
		}
	}

	public final String getUserApiSecret() {
		if (!TextUtils.isEmpty(userApiSecret)) {
			KandyLog.logDebug("KandyUser", "getUserApiSecret: from cache");
			return userApiSecret;
		} else { 
			KandyLog.logDebug("KandyUser", "getUserApiSecret: from SP");
			return PreferenceStore.getInstance().getString("user_api_secret", userApiSecret);
		}
		
	}

	public final void setUserApiSecret(final String userApiSecret) {
		this.userApiSecret = userApiSecret;
		// Same write-through rule as the key: only a non-empty secret replaces the stored one.
		if (!TextUtils.isEmpty(userApiSecret)) {
			KandyLog.logDebug("KandyUser", "setUserApiSecret: userApiSecret updated");
			PreferenceStore.getInstance().putString("user_api_secret", userApiSecret);
		}
	}

	public final void setKandyDeviceId(final String kandyDeviceId) {
		this.kandyDeviceId = kandyDeviceId;
	}

	@Override
	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String userId) {
		// A null id is logged and ignored, keeping the previous id; an empty string is accepted.
		if (null != userId) {
			KandyLog.logDebug("KandyUser", "setUserId: new user id: " + userId);
			this.userId = userId;
		} else {
			KandyLog.logError("KandyUser", "setUserId: new user id: NULL");
		}
	}

	@Override
	public final String getUser() {
		return user;
	}

	public final void setUser(final String user) {
		this.user = user;
	}

	@Override
	public final String getPassword() {
		return password;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

	@Override
	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public final String getVirtualPhoneNumber() {
		return virtualPhoneNumber;
	}

	public final void setVirtualPhoneNumber(final String virtualPhoneNumber) {
		this.virtualPhoneNumber = virtualPhoneNumber;
	}



	@Override
	public final String getCountryCode() {
		return countryCode;
	}

	public final void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public final String toString() {
		return "KandyUser [accessToken: " + accessToken + " userApiKey: " + userApiKey + " userApiSecret: "
				+ userApiSecret + " kandyDeviceId: " + kandyDeviceId + " userId: " + userId + " user: " + user
				+ " password: " + password + " pushGCMRegistrationId: " + pushGcmRegistrationId + " mPhoneNumber: "
				+ phoneNumber + " mVirtualPhoneNumber: " + virtualPhoneNumber + " mCountryCode: " + countryCode
				+ " mFirstName: " + firstName + " mLastName: " + lastName + " mPhoneNumber: " + phoneNumber + " mEmail: " + email + "]";
	}

	@Override
	public final void a(final String accessToken) {
		setAccessToken(accessToken);
	}

	@Override
	public final String b() {
		return getDeviceId();
	}

	@Override
	public final String c() {
		return getUserId();
	}

	@Override
	public final String d() {
		return getUser();
	}

	@Override
	public final String e() {
		return getPassword();
	}

	@Override
	public final String f() {
		return getPhoneNumber();
	}

	@Override
	public final void f(final String user) {
		setUser(user);
	}

	@Override
	public final void g(final String password) {
		setPassword(password);
	}

	/** The virtual phone number. */
	@Override
	public final String g() {
		return getVirtualPhoneNumber();
	}

	/** The two-letter country code. */
	@Override
	public final String h() {
		return getCountryCode();
	}

	@Override
	public final String i() {
		return getAccessToken();
	}

	@Override
	public final String j() {
		return getUserApiKey();
	}

	@Override
	public final String k() {
		return getUserApiSecret();
	}

	/** The user's domain; the session's domain when none was set. */
	public final String getDomain() {
		// TextUtils.isEmpty treats "" like null, so an empty domain name also falls back.
		return !TextUtils.isEmpty(domainName) ? domainName
				: com.ixroto.kandy.core.KandyCore.getInstance().getStateManager().getDomain().getDomain();
	}

	public final void setDomainName(final String domainName) {
		this.domainName = domainName;
	}

	public final String getUserName() {
		return getUser();
	}

	public final void setUserName(final String userName) {
		setUser(userName);
	}

	/**
	 * The Kandy token is the access token field, the one that setUserAccessToken and a(String)
	 * write.
	 */
	public final String getKandyToken() {
		return getAccessToken();
	}

	public final void setUserAccessToken(final String accessToken) {
		setAccessToken(accessToken);
	}

	/**
	 * getNativeDeviceId, getNativeId and getDeviceNativeId all return the same value as
	 * getDeviceId.
	 */
	public final String getNativeDeviceId() {
		return getDeviceId();
	}

	public final String getNativeId() {
		return getDeviceId();
	}

	public final String getDeviceNativeId() {
		return getDeviceId();
	}
}
