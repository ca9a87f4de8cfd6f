package com.ixroto.kandy.api.services.conference;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A stored room's invitees and participants join the current details without repeats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConferenceRoomDetailsTest {

    @Test
    public void usersOfStoredRoomAreMerged() {
        ConferenceRoomDetails details = new ConferenceRoomDetails();
        details.addUsers(invitees("a@x", "b@x"));
        details.addUsers(invitees("b@x", "c@x"));
        assertEquals(Arrays.asList("a@x", "b@x", "c@x"), details.getInvitees().getAllInvitees());

        details.setParticipants(new ArrayList<ConferenceParticipant>(
                Arrays.<ConferenceParticipant>asList(new ConferenceParticipantImpl("p1"))));
        List<ConferenceParticipant> stored = Arrays.<ConferenceParticipant>asList(
                new ConferenceParticipantImpl("p1"), new ConferenceParticipantImpl("p2"));
        details.addUsers(stored);
        assertEquals(2, details.getParticipants().size());
        assertEquals("p2", details.getParticipants().get(1).getParticipantId());
    }

    private static ConferenceInvitees invitees(String... sms) {
        ConferenceInvitees invitees = new ConferenceInvitees();
        invitees.setInviteBySms(new ArrayList<String>(Arrays.asList(sms)));
        return invitees;
    }
}
