package com.talsatix;

/**
 * Names users by what the contact list knows of them.
 */
public final class ContactNameProvider {

    /** The display name of the user's buddy; null when the user is not on the contact list. */
    public static String getContactName(UserId userId) {
        Buddy buddy = KandyApplication.getInstance().getCommConnection().getBuddy(userId);
        return buddy != null ? buddy.getDisplayName() : null;
    }
}
