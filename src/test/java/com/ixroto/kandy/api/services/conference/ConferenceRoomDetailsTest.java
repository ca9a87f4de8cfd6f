package com.ixroto.kandy.api.services.conference;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixroto.kandy.api.error.KandyError;
import com.ixroto.kandy.api.services.calls.stats.CallStatistics;
import com.ixroto.kandy.api.services.location.LocationParams;
import com.ixroto.kandy.api.services.location.PresenceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A stored room's invitees and participants join the current details without repeats; an error,
 * call statistics and location params read or write their JSON as the wire or their own toJson
 * has it.
 */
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

    /** A failure's text reason and its numeric code are both kept. */
    @Test
    public void errorKeepsReasonAndCode() throws Exception {
        KandyError error = new KandyError();
        error.fromJson(new JSONObject().put("reason", "not found").put("status_code", 404));
        assertEquals("KandyError [mReason=not found, mErrorCode=404]", error.toString());
    }

    /** Call statistics load the flat object their toJson writes. */
    @Test
    public void statisticsLoadTheirOwnJson() throws Exception {
        CallStatistics stats = new CallStatistics();
        stats.fromJson(new JSONObject().put("audioReceivePacketsReceived", 1200));
        assertEquals(1200, stats.getStatistics().getReceivedPackets());
        assertEquals(1200, stats.toJson().getInt("audioReceivePacketsReceived"));
    }

    /** The updating status goes out in lower case, as the other statuses do. */
    @Test
    public void updatingStatusIsLowerCase() throws Exception {
        assertEquals("updating", new LocationParams(null, PresenceStatus.UPDATING, null, null).toJson().getString("location_status"));
    }

    private static ConferenceInvitees invitees(String... sms) {
        ConferenceInvitees invitees = new ConferenceInvitees();
        invitees.setInviteBySms(new ArrayList<String>(Arrays.asList(sms)));
        return invitees;
    }
}
