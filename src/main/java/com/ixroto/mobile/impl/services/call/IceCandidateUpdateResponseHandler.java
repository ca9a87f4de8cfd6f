/*
 * Handles the outcome of one ICE candidate update request sent by IceCandidateSender's flush, and
 * holds the batch that the flush popped from the sender's pending stack. On failure it logs the
 * error, publishes an internal error notification and pushes the batch back onto the sender's
 * stack. That batch is resent only on the sender's next flush, which follows a newly queued
 * candidate or an internet connection event. On success it only logs the batch.
 */
package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationEngine;
import com.ixroto.mobile.TopicMapper;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Helpers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to handle success or failure of ICE candidate updates
 * that are sent by {@link IceCandidateSender}.
 */
final class IceCandidateUpdateResponseHandler extends
		RestResponseHandler {

	final IceCandidateSender sender;
	final ArrayList<JSONObject> candidates;
	
	
	IceCandidateUpdateResponseHandler(IceCandidateSender sender, String submitTopicName, String responseTopicName, ArrayList<JSONObject> callingCandidates) {
		super(submitTopicName, responseTopicName);
		this.sender = sender;
		this.candidates = callingCandidates;
	}

	@Override
	public final void onFail(final MobileError error) {
		LogManager.log(Constants.LogLevel.ERROR, "ICESender", "Could not send ICE Candidates successfully - Error desc" 
			+ error.getErrorMessage() + ", Code:" + error.getErrorCode());
		
		/*
		 * Publish an error to the core as an internal Error
		 */
		try {
			
			NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance().getTopicNameForEventType("internalError"), 
					new NotificationData(Helpers.createInternalErrorJson("ICECandidateUpdateRequest", error)));
		} catch (JSONException ex) {
			LogManager.log(Constants.LogLevel.ERROR, "ICESender", "JSON creation failed for Internal Error, reason" + ex.getLocalizedMessage());			
		}
		
		// No flush is scheduled here. Pushing in list order reverses the batch: with A, B and C
		// queued (C on top), the failed list is [C, B, A], and pushing it back leaves A on top. A
		// retry then sends [A, B, C], and any candidate queued in the meantime sits beneath them.
		for (final JSONObject candidate : candidates) {
			sender.pendingCandidates.push(candidate);
		}
		
	}
	
	@Override
	public final void onFinish(final RestResponse response) {
		LogManager.log(Constants.LogLevel.INFO, "ICESender", "Ice candidates sent succesfully to server. Candidates:" + candidates);
	}

}
