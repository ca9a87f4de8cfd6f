/*
 * Contract for loading device contacts, their photos and a change checksum. LoadContacts clears
 * the given list and fills it with one lookup map per phone number while returning contacts keyed
 * by contact id. The type converters map platform type codes onto the app's enums.
 */
package com.talsatix.fring2Libs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.GsmContact;
import com.talsatix.GsmContact.AddressType;
import com.talsatix.GsmContact.PhoneType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IContactsLoader
{
	String LOG_TAG = "ContactsLoader";

	@NonNull
	HashMap<Long, GsmContact> LoadContacts(@NonNull ContentResolver contentResolver, @NonNull ArrayList<Map<String, String>> lookupMap);

	@NonNull
	HashMap<Long, GsmContact> LoadContactsBasicData(@NonNull ContentResolver contentResolver);

	@NonNull
	PhoneType toPhoneType(int type);

	@NonNull
	AddressType toEmailType(int type);

	@Nullable
	Bitmap loadContactImage(ContentResolver contentResolver, long contactId);

	long getCheckSum();

	@Nullable
	Bitmap loadContactLargeImage(@NonNull ContentResolver contentResolver, long contactId);
}
