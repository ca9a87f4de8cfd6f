/*
 * Callback for a full-profile fetch; FullProfileCallback delivers the parsed ContactInfo through
 * onProfileLoaded.
 */
package com.talsatix.contacts.profile;

import com.talsatix.contacts.ContactInfo;

public abstract class ProfileCallback extends ResponseCallback
{
    public abstract void onProfileLoaded(ContactInfo contactInfo);
}
