/*
 * Adapts ParticipantsCallback so subclasses implement only the two a overloads: participant
 * results go to a(succeeded, failed), and error events go to a(code, err).
 */
package com.ixroto.kandy.api.services.conference;

import java.util.ArrayList;
import java.util.List;

/** The result of participant actions, as the app takes it. */
public abstract class ParticipantActionsCallback extends ParticipantsCallback {
    public abstract void a(List<ParticipantActionInfo> succeeded, List<FailedParticipantActionInfo> failed);

    public abstract void a(int responseCode, String err);

    @Override
    public void onParticipantsReceived(List<ConferenceParticipantActionParams> participantInfoList, List<FailedParticipantAction> failedParticipantInfoList) {
        // Both lists are copied into new ArrayLists of the app interface types, because a List of
        // the SDK type cannot be passed as a List of the app type.
        a(new ArrayList<ParticipantActionInfo>(participantInfoList), new ArrayList<FailedParticipantActionInfo>(failedParticipantInfoList));
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
