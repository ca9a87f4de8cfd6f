/*
 * Supplies the contacts, SMS parsing and SMS sending implementations.
 */
package com.talsatix.fring2Libs;

import android.support.annotation.Nullable;

public interface IExtensionsLoader
{
	@Nullable
	IContactsLoader getContactsLoader();

	@Nullable
	ISMSParser getSMSParser();

	@Nullable
	ISmsSender getSmsSender();
}
