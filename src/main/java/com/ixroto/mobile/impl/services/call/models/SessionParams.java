/*
 * Models the session parameters carried inside call notifications, built either from explicit
 * values or from the raw notification map. The map constructor fills in defaults for missing
 * entries: an empty string for actions, sdp and reason text, "text" for sdp format, "0" for status
 * code, and 0 for a missing or unparsable retry-after. It also builds a custom SIP header map from
 * the conversation entry. It keeps an ice candidate list only when that key is present.
 */
package com.ixroto.mobile.impl.services.call.models;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SessionParams {
	final private String ACTIONS_KEY            = "actions";
	final private String SESSION_DATA_KEY       = "sessionData";
	final private String SDP_KEY                = "sdp";
	final private String REASON_TEXT_CODE_KEY   = "reasonText";
	final private String RETRY_AFTER_KEY        = "retryAfter";
	final private String STATUS_CODE_KEY        = "statusCode";
	final private String ICE_CANDIDATES_KEY     = "iceCandidates";
	final private String CONVERSATION_KEY       = "conversation";
	final private String X_NT_SERVICE_KEY       = "x-nt-service";
	private static final String SDP_FORMAT      = "sdpFormat";

	private String                                  actions;
	private String                                  sessionData;
	private String                                  sdp;
	private String                                  sdpFormat;
	private String                                  reasonText;
	private String                                  statusCode;
	private ArrayList<HashMap<String, Object>>      iceCandidates;
	private double                                  retryAfter;
	private Map<String, String>                     customSIPHeaders;

	/**
	 * Takes values directly, and null reason text or status code become empty strings. This
	 * constructor does not set sdpFormat, customSIPHeaders or iceCandidates, so they stay null.
	 */
	public SessionParams(
			String actions,
			String sessionData,
			String sdp,
			String reasonText,
			float retryAfter,
			String statusCode) {
		this.actions    = actions;
		this.sessionData = sessionData;        
		this.sdp        = sdp;        
		this.reasonText = (reasonText == null)? "" : reasonText;        
		this.statusCode = (statusCode == null)? "" : statusCode;
		this.retryAfter = retryAfter;
	}

	/**
	 * The map must be non-null, and each string entry read here must be a String, or a
	 * ClassCastException is thrown.
	 */
	public SessionParams(HashMap<String, Object> sessionParams) {
		String actions = (String) sessionParams.get(ACTIONS_KEY);
		this.actions = (actions == null)? "" : actions;
		this.sessionData = (String) sessionParams.get(SESSION_DATA_KEY);
		String sdp = (String) sessionParams.get(SDP_KEY);
		this.sdp = (sdp == null)? "" : sdp; 
		String reasonText = (String) sessionParams.get(REASON_TEXT_CODE_KEY);
		this.reasonText = (reasonText == null)? "" : reasonText; 
		String sdpFormat = (String) sessionParams.get(SDP_FORMAT);
		this.sdpFormat = (sdpFormat == null)? "text" : sdpFormat;
		customSIPHeaders = parseCustomSIPHeaders(sessionParams);
		// Preset to "0" so a notification without a statusCode key still reports a value.
		this.statusCode = "0";

		if (sessionParams.containsKey(STATUS_CODE_KEY)) {
			this.statusCode = (String) sessionParams.get(STATUS_CODE_KEY);
		} 

		String retryAfter = (String) sessionParams.get(RETRY_AFTER_KEY);
		NumberFormat nf = DecimalFormat.getInstance(Locale.ENGLISH);
		// Preset to 0 so a ParseException leaves zero in place. The English locale fixes the
		// decimal point, so "2.5" gives 2.5 whatever the device locale. Parsing stops at the first
		// character it cannot use, so "2.5s" also gives 2.5, while "abc" throws and is logged.
		this.retryAfter = 0;
		try {
			this.retryAfter = (retryAfter != null)? nf.parse(retryAfter).doubleValue() : 0;
		} catch (ParseException e) {
			LogManager.log(Constants.LogLevel.ERROR, "Session Params", "retry after value could not be parsed : " + retryAfter);
		}
		// Without the key, iceCandidates stays null. If the key maps to null, it becomes an empty
		// list, so null here means the key was absent.
		if (sessionParams.containsKey(ICE_CANDIDATES_KEY)) {
			this.iceCandidates = (ArrayList<HashMap<String, Object>>) sessionParams.get(ICE_CANDIDATES_KEY);
			if (this.iceCandidates == null) {
				this.iceCandidates = new ArrayList<HashMap<String, Object>>();
			}
		}
	}

	private Map<String, String> parseCustomSIPHeaders(Map<String, Object> sessionParams) {
		String conversation = (String) sessionParams.get(CONVERSATION_KEY);
		// A non-empty conversation value gives one header, x-nt-service, set to that value.
		// Otherwise the immutable Collections.emptyMap is returned, so callers cannot put entries
		// into it.
		if (conversation != null && !conversation.isEmpty()) {
			Map<String, String> customHeaders = new HashMap<String, String>(1);
			customHeaders.put(X_NT_SERVICE_KEY, conversation);
			return customHeaders;
		} else {
			return Collections.emptyMap();
		}
	}

	public String getActions() {
		return actions;
	}
	public Map<String, String> getCustomSIPHeaders() { return customSIPHeaders; }

	public ArrayList<HashMap<String, Object>> getIceCandidates() {
		return iceCandidates;
	}

	public String getReasonText() {
		return reasonText;
	}

	public double getRetryAfter() {
		return retryAfter;
	}

	public String getSdp() {
		return sdp;
	}

	public String getSdpFormat() {
		return sdpFormat;
	}

	public String getSessionData() {
		return sessionData;
	}

	public String getStatusCode() {
		return statusCode;
	}
	public void setActions(String actions) {
		this.actions = actions;
	}

	public void setIceCandidates(ArrayList<HashMap<String, Object>> iceCandidates) {
		this.iceCandidates = iceCandidates;
	}

	public void setSdp(String sdp) {
		this.sdp = sdp;
	}

	public void setSdpFormat(String sdpFormat) {
		this.sdpFormat = sdpFormat;
	}

	public void setSessionData(String sessionData) {
		this.sessionData = sessionData;
	}
}
