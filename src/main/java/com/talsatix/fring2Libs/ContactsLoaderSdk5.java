/*
 * Builds the device address book as a map of contact id to GsmContact, plus a phone lookup list
 * and a running checksum. LoadContacts first calls LoadContactsBasicData, which queries the
 * Contacts table and creates one contact per id. It then runs a single query over the Data table
 * and routes each row by MIME type to the matching contact, filling in phones, emails, postal
 * text, the profile user id and name parts. Every phone, email and name string that is read is
 * added into the checksum field, which getCheckSum exposes. The photo loaders open a contact's
 * thumbnail or full-size display photo and decode it into a Bitmap.
 */
package com.talsatix.fring2Libs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.GsmContact;
import com.talsatix.GsmContact.AddressType;
import com.talsatix.GsmContact.PhoneType;
import com.talsatix.ContactFactory;
import com.talsatix.DeviceDetector;
import com.talsatix.UserId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsLoaderSdk5 implements IContactsLoader
{
	/**
	 * Sum of the unsigned byte values of every string passed to updateCheckSum, kept to 32 bits.
	 * Nothing in this class resets it, so it keeps growing across calls on the same instance.
	 */
	private long checkSum=0;

	/**
	 * Synchronized, so concurrent loads on one instance do not interleave their updates to
	 * checkSum or to the caller's lookupMap. Contacts come from LoadContactsBasicData, and data
	 * rows are then attached to them. Rows whose contact id is not in that map are dropped.
	 */
	@NonNull
	@Override
	public synchronized HashMap<Long, GsmContact> LoadContacts(@NonNull ContentResolver contentResolver, @NonNull ArrayList<Map<String, String>> lookupMap)
	{
		long startTime = System.currentTimeMillis();

		LogManager.logger.debug("LoadContacts: checksum:" + checkSum);

		// The caller's list is refilled from scratch, so entries from an earlier load are
		// discarded, even when the method returns early below.
		lookupMap.clear();

		HashMap<Long, GsmContact> contacts = LoadContactsBasicData(contentResolver);

		// With no base contacts, every data row would be dropped anyway, so the Data query is
		// skipped and the empty map is returned.
		if (contacts.size() == 0) {
			return contacts;
		}

		ArrayList<String> field_list = new ArrayList<>();

		field_list.add(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
		field_list.add(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
		field_list.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
		field_list.add(ContactsContract.CommonDataKinds.Phone.TYPE);

		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredName.DATA1)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredName.DATA1);
		}

		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredName.DATA2)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredName.DATA2);
		}

		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		}
		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
		}
		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredPostal.CITY)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
		}
		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
		}
		if (!field_list.contains(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)) {
			field_list.add(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
		}
		if (!field_list.contains(ContactsContract.CommonDataKinds.Phone.DATA)) {
			field_list.add(ContactsContract.CommonDataKinds.Phone.DATA);
		}

		String[] fieldsListArray = new String[field_list.size()];
		for (int i = 0; i < field_list.size(); i++) {
			fieldsListArray[i] = field_list.get(i);
		}

		// A null projection returns every Data column, and the indices below are looked up by name
		// in that full set. Rows come back sorted by _ID, so when several rows of the same kind
		// exist for a contact, later rows overwrite setter-based values such as the given name.
		Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
		                                 null,
		                                 "( " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + "<>? ) " +
		                                 "AND " +
		                                 ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' " +
		                                 "OR " + ContactsContract.Data.MIMETYPE + "='" +
		                                 ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' " +
		                                 "OR " + ContactsContract.Data.MIMETYPE + "='" +
		                                 ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' " +
		                                 "OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' " +
		                                 "OR " + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile'",
		                                 new String[]
				                                 {"com.rbbn.optus.smb.sync"},
		                                 ContactsContract.Data._ID);

		int count_phones = 0,count_emails = 0;

		if (c != null) {
			int column_mimetype = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
			int column_contact_id = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int column_phone_number = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int column_phone_type = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			int column_email_address = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			int column_email_type = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
			//name
			int column_first_name = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			int column_last_name = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			//postal address
			int column_city = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
			int column_street = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
			int column_country = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
			//profile
			int column_user_id = c.getColumnIndex(ContactsContract.Data.DATA1);
			try {
				while (c.moveToNext()) {
					try {
						// Each row's contact id picks the base contact. A null result means that
						// contact was filtered out or failed in LoadContactsBasicData.
						GsmContact contact = contacts.get(c.getLong(column_contact_id));

						if (contact != null) {

							String mimeType = c.getString(column_mimetype);

							// Each phone row adds the number to the contact, appends one lookup
							// entry built from the display name, number, type code and contact id,
							// and feeds the number into the checksum.
							if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
								String phoneNumber = c.getString(column_phone_number);
								int phoneType = c.getInt(column_phone_type);
								contact.addPhoneNumber(phoneNumber, toPhoneType(phoneType), false, null);
								count_phones++;
								String displayName = contact.getDisplayName();
								Map<String, String> map = ContactLookupHelper.buildContactMap(displayName, phoneNumber, phoneType, contact.getContactId());
								lookupMap.add(map);

								updateCheckSum(phoneNumber);
							}
							else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
								String emailAddress = c.getString(column_email_address);
								int email_type = c.getInt(column_email_type);
								// Emails go through addPhoneNumberWithType with an AddressType.
								// Like phones, they change the checksum but add no lookup entry.
								contact.addPhoneNumberWithType(emailAddress, toEmailType(email_type));
								count_emails++;
								updateCheckSum(emailAddress);
							}
							else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
								// Joins the non-null parts as street, city and country, each of
								// the first two followed by a space. For example, street "1 Main",
								// null city and country "X" give "1 Main X". The result is stored
								// with setNickname and is not added to the checksum.
								String emailAddress = "";
								if (!c.isNull(column_street)) {
									emailAddress += c.getString(column_street) + " ";
								}
								if (!c.isNull(column_city)) {
									emailAddress += c.getString(column_city) + " ";
								}
								if (!c.isNull(column_country)) {
									emailAddress += c.getString(column_country);
								}
								contact.setNickname(emailAddress);
							}
							else if (mimeType.equals("vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile")) {
								// For the custom profile MIME type, data1 holds the value wrapped
								// into the contact's UserId.
								contact.setUserId(new UserId(c.getString(column_user_id)));
							}
							else //as default vnd.android.cursor.item/name
							{
								// Any row not matched above is treated as a structured name row. A
								// part is set only when its column is non-null, so an existing
								// value is not cleared.
								if (!c.isNull(column_first_name)) {
									contact.setGivenName(c.getString(column_first_name));
								}
								if (!c.isNull(column_last_name)) {
									contact.setFamilyName(c.getString(column_last_name));
								}
							}
						}
					}
					catch (Exception e) {
						LogManager.logger.warning("Exception while processing data row: " + e.toString());
					}
				}
			}
			catch(IllegalStateException e){
				LogManager.logger.error("ContactsLoaderSdk5:LoadContacts:  "+e.getLocalizedMessage());
			} finally {
				c.close();
			}

		}
		long endTime = System.currentTimeMillis();
		long loadTime = endTime - startTime;
		LogManager.logger
				.info("Loaded (" + count_phones + " phones & " + count_emails + " emails) GSM contacts data took " + loadTime + " ms.");
		return contacts;
	}


	@NonNull
	@Override
	public PhoneType toPhoneType(int type)
	{
		// Maps platform phone type codes onto PhoneType. Any code not listed, including 0 and
		// other newer platform types, falls back to CUSTOM, just as TYPE_CUSTOM does.
		switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				return PhoneType.MOBILE;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				return PhoneType.WORK;
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				return PhoneType.HOME;
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				return PhoneType.COMPANY_MAIN;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				return PhoneType.FAX_HOME;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				return PhoneType.FAX_WORK;
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				return PhoneType.PAGER;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				return PhoneType.WORK_PAGER;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				return PhoneType.WORK_MOBILE;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				return PhoneType.OTHER;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				return PhoneType.CAR;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
				return PhoneType.CUSTOM;
			default:
				return PhoneType.CUSTOM;
		}
	}

	@NonNull
	@Override
	public AddressType toEmailType(int type)
	{
		// TYPE_OTHER and every unlisted code, such as TYPE_MOBILE or TYPE_CUSTOM, map to GENERAL.
		switch (type) {
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
				return AddressType.HOME;
			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
				return AddressType.WORK;
			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			default:
				return AddressType.GENERAL;
		}
	}

	/**
	 * Returns the contact's thumbnail photo. It returns null when the permission is missing, when
	 * no photo exists, when opening fails or when decoding fails.
	 */
	@Nullable
	@Override
	public Bitmap loadContactImage(ContentResolver contentResolver, long contactId)
	{
		if(!PermissionUtils.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
			LogManager.logger.error("ContactsLoaderSdk5:loadContactImage no READ_CONTACTS permission" );
			return null;
		}

		InputStream contactPhotoStream = null;

		try {
			// openContactPhotoInputStream returns null when the contact has no photo, and the
			// image then stays null.
			contactPhotoStream = ContactsContract.Contacts
					.openContactPhotoInputStream(contentResolver,
					                             ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		} catch (Exception e) {
			LogManager.logger.debug("ContactsLoaderSdk5:loadContactImage error loading user photo !");
		}

		Bitmap image = null;

		if (contactPhotoStream != null) {
			try {
				image = BitmapFactory.decodeStream(contactPhotoStream);
			} catch (Exception e) {
				LogManager.logger.debug("ContactsLoaderSdk5:loadContactImage Error while decoding contact image" + e);
				e.printStackTrace();
			}
			// The stream is closed after the decode attempt whether or not decoding succeeded.
			try {
				contactPhotoStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * Reports the value built up by the load methods. Call it after LoadContacts, or the sum will
	 * not include that load.
	 */
	@Override
	public long getCheckSum()
	{
		LogManager.logger.debug("BuddyList.loadGSMContacts new checkSum="+checkSum);
		return checkSum;
	}

	/**
	 * Queries the Contacts table for id, display name, lookup key, has-phone flag and phonetic
	 * name, filtered by feature flags. It returns an empty map when permission is missing or the
	 * cursor is null.
	 */
	@NonNull
	@Override
	public HashMap<Long, GsmContact> LoadContactsBasicData(@NonNull ContentResolver contentResolver)
	{
		HashMap<Long, GsmContact> contacts = new HashMap<>();

		if(!PermissionUtils.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
			LogManager.logger.error("ContactsLoaderSdk5:LoadContactsBasicData no READ_CONTACTS permission" );
			return contacts;
		}

		StringBuilder selection = new StringBuilder();

		// Hidden contacts are shown unless the config string is exactly "none". A null value
		// therefore also shows them.
		boolean displayHiddenContacts = !"none".equals(FeatureConfig.getString("featureEnable_displayHiddenContactsInList"));

		// With both filters active, the selection becomes has_phone_number> 0 AND
		// in_visible_group=1. With neither, it is empty, and every contact is returned.
		if (FeatureConfig.getBoolean2("contacts_hideContactsWithoutPhoneNumber")) {
			selection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append("> 0");
		}
		if (!displayHiddenContacts) {
			if (selection.length() != 0) {
				selection.append(" AND ");
			}
			selection.append(ContactsContract.Contacts.IN_VISIBLE_GROUP).append("=1");
		}

		String displayNameColumn = ContactsManager.getDisplayNameColumn();
		String phoneticNameColumn = ContactsContract.Contacts.PHONETIC_NAME;


		final boolean phoneticNamesAvailable = FeatureConfig.getBoolean2("featureEnable_address_book_phonetic_alphabet");

		Cursor c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
										 new String[]
												 {ContactsContract.Contacts._ID,
												  displayNameColumn,
												  ContactsContract.Contacts.LOOKUP_KEY,
												  ContactsContract.Contacts.HAS_PHONE_NUMBER,
												  phoneticNameColumn},
										 selection.toString(),
										 null,
										 ContactsManager.getSortOrder());

		int count = 0;
		// A null cursor is reported to analytics with the device description before the empty map
		// is returned.
		if (c == null) {
			GoogleAnalyticsManager.trackEvent(ReportCategory.ERRORS,
											  CallEvent.CONTACTS_CURSOR_IS_NULL,
											  DeviceDetector.getDeviceDescription(), 0);
			LogManager.logger.warning("ContactsLoaderSdk5:LoadContacts contacts cursor return null");
			return contacts;
		}

		int column_contactId = c.getColumnIndex(ContactsContract.Contacts._ID);
		int column_displayName = c.getColumnIndex(displayNameColumn);
		int column_lookupKey = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		int column_phoneticName = c.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME);

		// Each row is wrapped in its own try, so a row that throws is logged and skipped while the
		// rest still load.
		while (c.moveToNext()) {
			try {
				long contactId = c.getLong(column_contactId);
				String contactName = c.getString(column_displayName);
				String phoneticName = c.getString(column_phoneticName);

				// The checksum uses the phonetic name when that feature is on and the name is
				// non-empty. Otherwise it uses the display name, and it is skipped when the
				// display name is null.
				if (phoneticNamesAvailable && !TextUtils.isEmpty(phoneticName)) {
					updateCheckSum(phoneticName);
				}
				else {
					if (contactName != null) { // contact has no display name, that is invalid
						updateCheckSum(contactName);
					}
				}

				// Keyed by contact id. A repeated id would replace the earlier contact, though
				// count still increments.
				GsmContact contact = ContactFactory.createContact(contactId, contactName);
				contact.setLookupKey(c.getString(column_lookupKey));
				contact.setPhoneticName(phoneticName);

				contacts.put(contactId, contact);
				count++;
			}
			catch (Exception e) {
				LogManager.logger.warning("Exception while loading contact:" + e.toString());
			}
		}
		c.close();
		LogManager.logger.info("Loaded " + count);

		return contacts;
	}

	/**
	 * Adds each byte of the string's default-charset encoding to checkSum as an unsigned value,
	 * then trims the total to its low 32 bits.
	 */
	private void updateCheckSum(@NonNull String slug)
	{
		byte[] chars = slug.getBytes();

		for (int i = 0; i < chars.length; i++) {
			// Masking undoes sign extension. A byte of -23 (0xE9) adds 233, not -23, and "AB" adds
			// 65 + 66 = 131.
			checkSum += (0xFF & ((int) chars[i])); // signed byte
		}
		// Keeps only the low 32 bits, so 0x100000005 becomes 5 and the value always fits an
		// unsigned int.
		checkSum = checkSum & 0xFFFFFFFFL;
	}

	/**
	 * Loads the large image from contact.
	 * "display_photo"
	 * @param contentResolver Content resolver
	 * @param contactId id of contact to get photo
	 * @return large image of contact, or null when there is none.
	 */
	@Nullable
	@Override
	public Bitmap loadContactLargeImage(@NonNull ContentResolver contentResolver, long contactId)
	{
		InputStream contactPhoto = openDisplayPhoto(contentResolver, contactId);
		if (contactPhoto == null) {
			return null;
		}
		// Decoding runs inside try/finally so the stream is closed even if decodeStream throws.
		// decodeStream itself returns null for data it cannot decode.
		try {
			return BitmapFactory.decodeStream(contactPhoto);
		} finally {
			try {
				contactPhoto.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the full-size photo at the contact URI plus the display photo path, read-only. It
	 * returns null when permission is missing or opening throws IOException, which is the case
	 * when the contact has no display photo.
	 */
	@Nullable
	private InputStream openDisplayPhoto(@NonNull ContentResolver contentResolver, long contactId)
	{
		if(!PermissionUtils.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
			LogManager.logger.error("GSMCOntact::openDisplayPhoto no READ_CONTACTS permission" );
			return null;
		}

		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		try {
			AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(photoUri, "r");
			return fd.createInputStream();
		} catch (IOException e) {
			LogManager.logger.debug(getClass().getName() + ":openDisplayPhoto no display photo");
			return null;
		}
	}
}
