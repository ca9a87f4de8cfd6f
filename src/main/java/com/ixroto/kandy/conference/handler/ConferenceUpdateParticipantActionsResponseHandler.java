/*
 * Reads the per-participant outcome of a batch of participant actions from the "report" object of
 * the reply and hands the done and failed lists to the ParticipantsCallback. Both "done" and
 * "fail" map an action name to an array of entries, each naming a "target". Failed entries may
 * also carry "reason" and "status_code", which become a KandyError. A bad entry is logged and
 * skipped, and a missing section yields an empty list. Only a null reply or a missing "report"
 * object is reported as error 10501, and in that case onParticipantsReceived is not called.
 */
package com.ixroto.kandy.conference.handler;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantActionParams;
import com.ixroto.kandy.api.services.conference.FailedParticipantAction;
import com.ixroto.kandy.api.services.conference.ParticipantAction;
import com.ixroto.kandy.api.services.conference.ParticipantsCallback;
import com.ixroto.kandy.api.error.KandyError;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConferenceUpdateParticipantActionsResponseHandler extends
		ResponseHandler {

	public ConferenceUpdateParticipantActionsResponseHandler(
			ParticipantsCallback l) {
		super(l);
	}

	@Override
	public final void onSuccess(JSONObject result) {
		KandyLog.logDebug(
				"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
				"parseResponse:  result = " + result);
		if (result == null) {
			handleEvent(10501, " empty response");
		} else {
			JSONObject report = null;
			try {
				report = result.getJSONObject("report");
			} catch (JSONException e) {

				KandyLog.logWarn(
						"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
						"initFromJson:  " + e.getLocalizedMessage());
				handleEvent(10501, " empty response");
				// Stops after the error is reported, so the callback gets either the error or the
				// lists, never both.
				return;
			}
			// Failures are parsed before successes but are delivered in the order done, fail.
			List<FailedParticipantAction> fail = parseFailedParticipants(report);
			List<ConferenceParticipantActionParams> done = parseDoneParticipants(report);
			((ParticipantsCallback) listener).onParticipantsReceived(done, fail);
		}
	}

	/**
	 * For {"done":{"mute":[{"target":"a"},{"target":"b"}]}} this returns two params, a and b, each
	 * with whatever action ParticipantAction.fromString gives for "mute".
	 */
	private static List<ConferenceParticipantActionParams> parseDoneParticipants(
			final JSONObject report) {
		List<ConferenceParticipantActionParams> doneList = new ArrayList<ConferenceParticipantActionParams>();

		try {
			String target;
			JSONObject doneObj = report.getJSONObject("done");
			// org.json returns null from names() on an empty object, so an empty "done" throws on
			// length() and ends in the outer catch with an empty list.
			JSONArray actionArr = doneObj.names();
			for (int i = 0; i < actionArr.length(); i++) {
				String actionStr = actionArr.getString(i);
				JSONArray tragetsArr = doneObj.getJSONArray(actionStr);
				for (int j = 0; j < tragetsArr.length(); j++) {
					// The inner try drops only one entry, such as one without "target". An error
					// from getJSONArray on a later key reaches the outer catch, which ends the
					// loop but keeps the entries already added.
					try {
						JSONObject tragetObj = tragetsArr.getJSONObject(j);
						target = tragetObj.getString("target");
						ParticipantAction action = ParticipantAction
								.fromString(actionStr);
						doneList.add(new ConferenceParticipantActionParams(
								target, action));
					} catch (Exception e) {

						KandyLog.logWarn(
								"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
								"initFromJson:  " + e.getLocalizedMessage());
					}
				}

			}
		} catch (Exception e) {

			KandyLog.logWarn(
					"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
					"initFromJson:  " + e.getLocalizedMessage());
		}
		return doneList;
	}

	private static List<FailedParticipantAction> parseFailedParticipants(
			final JSONObject report) {
		List<FailedParticipantAction> failList = new ArrayList<FailedParticipantAction>();
		FailedParticipantAction fail;
		ConferenceParticipantActionParams failParam;
		String target;
		ParticipantAction action;
		try {
			JSONObject failObj = report.getJSONObject("fail");
			JSONArray actionArr = failObj.names();
			for (int i = 0; i < actionArr.length(); i++) {
				String actionStr = actionArr.getString(i);
				JSONArray tragetsArr = failObj.getJSONArray(actionStr);
				for (int j = 0; j < tragetsArr.length(); j++) {
					// Reset for each entry, so an entry lacking "reason" or a readable integer
					// "status_code" gets a null reason and -1 rather than the previous entry's
					// values.
					String reason = null;
					int statusCode = -1;
					try {
						JSONObject tragetObj = tragetsArr.getJSONObject(j);
						// A missing "target" drops the whole entry, even when reason and status
						// code are present.
						target = tragetObj.getString("target");
						try {
							reason = tragetObj.getString("reason");
						} catch (Exception e) {
							KandyLog.logWarn(
									"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
									"initFromJson:  " + e.getLocalizedMessage());
						}
						try {
							statusCode = tragetObj.getInt("status_code");
						} catch (Exception e) {
							KandyLog.logWarn(
									"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
									"initFromJson:  " + e.getLocalizedMessage());
							statusCode = -1;
						}
						KandyError error = new KandyError(reason, statusCode);
						action = ParticipantAction.fromString(actionStr);
						failParam = new ConferenceParticipantActionParams(target, action);
						fail = new FailedParticipantAction(failParam, error);
						failList.add(fail);

					} catch (Exception e) {
						KandyLog.logWarn(
								"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
								"initFromJson:  " + e.getLocalizedMessage());
					}
				}

			}
		} catch (Exception e) {
			KandyLog.logWarn(
					"KandyMultiPartyConferenceUpdateParticipantActionsResponceHandler",
					"initFromJson:  " + e.getLocalizedMessage());
		}
		return failList;
	}
}
