/*
 * Invitee lists grouped by channel: chat and call invitees as UserUri lists, SMS numbers and
 * emails as string lists, plus a combined list. The defaults a and b convert UserAddress lists
 * through ApiAdapters.uris and copy the result into a new ArrayList; c and d pass their lists
 * through unchanged.
 */
package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.ArrayList;

/** Conference invitees as the app fills them (ConferenceInvitees). */
public interface ConferenceInviteesInfo {
    void setInviteByChat(ArrayList<UserUri> users);

    void setInviteByCall(ArrayList<UserUri> users);

    void setInviteBySms(ArrayList<String> numbers);

    void setInviteByEmail(ArrayList<String> emails);

    ArrayList<String> getAllInvitees();

    /**
     * a fills the call invitees and b the chat invitees.
     */
    default void a(ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users) {
        setInviteByCall(new ArrayList<>(ApiAdapters.uris(users)));
    }

    default void b(ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users) {
        setInviteByChat(new ArrayList<>(ApiAdapters.uris(users)));
    }

    default void c(ArrayList<String> numbers) {
        setInviteBySms(numbers);
    }

    default void d(ArrayList<String> emails) {
        setInviteByEmail(emails);
    }

    /**
     * Overloads b(ArrayList) by arity and returns the getAllInvitees list typed as a List.
     */
    default java.util.List<String> b() {
        return getAllInvitees();
    }
}
