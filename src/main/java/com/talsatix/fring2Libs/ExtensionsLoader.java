/*
 * Lazily creates and caches the contacts loader, SMS parser and SMS sender. Each one is created by
 * reflection from a fixed class name, and any failure is rethrown as a RuntimeException carrying
 * only the message. Renaming an implementation class breaks these lookups only at run time.
 */
package com.talsatix.fring2Libs;

import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

public class ExtensionsLoader implements IExtensionsLoader
{
	public static final String LOG_TAG = "ExtensionsLoader";

	@Nullable
	private IContactsLoader mContactsLoader = null;
	@Nullable
	private ISMSParser mSmsParser = null;
	@Nullable
	private ISmsSender mSmsSender = null;

	@Nullable
	@Override
	public IContactsLoader getContactsLoader()
	{
		// The first call creates the instance and later calls return the cached one. asSubclass
		// throws if the named class does not implement the interface, and that is rethrown like a
		// missing class, so this returns a loader or throws.
		if (mContactsLoader == null) {
			try {
				Class<? extends IContactsLoader> clazz = Class.forName("com.talsatix.fring2Libs.ContactsLoaderSdk5").asSubclass(IContactsLoader.class);
				mContactsLoader = clazz.newInstance();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error loading Contacts loader + " + e.toString());
				e.printStackTrace();

				throw new RuntimeException(e.getMessage());
			}
		}

		return mContactsLoader;
	}

	@Nullable
	@Override
	public ISMSParser getSMSParser()
	{
		// The parseInt result is not used, and the parser is always SmsParserSdk4.
		if (mSmsParser == null) {
			Integer.parseInt(Build.VERSION.SDK);
			try {
				Class<? extends ISMSParser> clazz = Class.forName("com.talsatix.fring2Libs.SmsParserSdk4").asSubclass(ISMSParser.class);
				mSmsParser = clazz.newInstance();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error loading SMS parser + " + e.toString());
				
				e.printStackTrace();

				throw new RuntimeException(e.getMessage());
			}
		}

		return mSmsParser;
	}
	
	@Override
	@Nullable
	public ISmsSender getSmsSender() {
		// Created once and cached, in the same way as the other two getters.
		if (mSmsSender == null) {
			try {
				Class<? extends ISmsSender> clazz = Class.forName("com.talsatix.fring2Libs.SmsSenderSdk4").asSubclass(ISmsSender.class);
				mSmsSender = clazz.newInstance();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error loading SmsSender + " + e.toString());
				
				e.printStackTrace();

				throw new RuntimeException(e.getMessage());
			}
		}

		return mSmsSender;
	}
}
