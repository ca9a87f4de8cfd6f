/*
 * Declares accessors for a contact's chat UserId and its getDidIn string.
 */
package com.talsatix.contacts;

import com.talsatix.UserId;

public interface ContactIdentity
{
    public UserId getChatUserId();

    public String getDidIn();
}
