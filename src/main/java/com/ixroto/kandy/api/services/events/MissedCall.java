/*
 * Extends the CallEvent parse with the "conversation" string, from which it pulls a DID, a
 * multi-party video flag, and a hunt group flag with its alphatag by text search rather than by
 * JSON parsing. Each piece is optional, and a missing piece leaves its field false or null. The
 * one-letter overrides only delegate to the named getters.
 */
package com.ixroto.kandy.api.services.events;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that notifies the client about missed call. Extends {@link CallEvent}.
 */
public final class MissedCall extends CallEvent implements com.ixroto.kandy.api.services.d.MissedCallInfo {
	private boolean multiPartyVideo = false;

	public final void setIncoming(final boolean incoming) {
		this.incoming = incoming;
	}
	private String did;
	private boolean huntGroup;
	private String huntAlphatag;


	@Override
	public final void fromJson(final JSONObject jsonObject) {
		super.fromJson(jsonObject);
		if (jsonObject != null && jsonObject.has("conversation"))
		{
			try {
				String conversation  = jsonObject.getString("conversation");
				KandyLog.logDebug("KandyMissedCallMessage", "initFromJson: conversation: " + conversation);
				if (conversation.contains("didindata")) { 	
					// Backslashes are stripped first so escaped quotes in the embedded object
					// become plain JSON that JSONObject can parse.
					conversation = conversation.replaceAll("\\\\", "");
					// The lazy group stops at the first closing brace; for
					// x,didindata={"did":"123","purpose":"p"},mpv the match is didindata={...},
					// the substring after "didindata=" is {"did":"123","purpose":"p"}, and did
					// becomes 123.
					String REGEX = "didindata+\\=\\{(.*?)\\}";
					Pattern p = Pattern.compile(REGEX);
					Matcher m = p.matcher(conversation);
					if (m.find()) 
					{
						try {
							String temp = m.group();
							temp = temp.substring("didindata=".length());
							KandyLog.logDebug("KandyMissedCallMessage", "parseResponse:  " + temp);

							final DidInfo callDestinationInfo = new DidInfo();
							callDestinationInfo.fromJson(new JSONObject(temp));
							this.did = callDestinationInfo.getDid();

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
				// Any occurrence of "mpv" anywhere in the text sets the flag.
				if (conversation.contains("mpv"))
				{
					multiPartyVideo = true;
				}
				if(conversation.contains("hunt_group_id")){
					huntGroup = true; 
					int index = conversation.indexOf("hunt_alphatag");
					if (index >= 0) {
						// The + 1 skips one separator after the key, and Math.min keeps start
						// within bounds when the key ends the text; for hunt_alphatag=Sales,x the
						// tag is Sales, and with no later comma it runs to the end.
						int start = Math.min(index+"hunt_alphatag".length()+1, conversation.length());
						int lastIndex= conversation.indexOf(",",start);
						if (lastIndex < 0) {
							lastIndex = conversation.length();
						}
						huntAlphatag = conversation.substring(start, lastIndex);
					}
				}

			} catch (JSONException e) {
				KandyLog.logWarn("KandyMissedCallMessage", "initFromJson:  " + e.getLocalizedMessage(), e);
			}
		}
	}


	@Override
	public final EventType getEventType() {

		return EventType.MISSED_CALL;
	}


	public final String getDid() {
		return this.did;
	}
	public final boolean isMultiPartyVideo()
	{
		return multiPartyVideo;
	}


	public final boolean isHuntGroup() {
		return huntGroup;
	}
	public final String getHuntAlphatag() {
		return huntAlphatag;
	}

	@Override
	public final java.util.UUID b() {
		return getUuid();
	}

	@Override
	public final long c() {
		return getTimestamp();
	}

	@Override
	public final boolean h() {
		return isPstn();
	}

	@Override
	public final boolean i() {
		return isVideo();
	}

	/** The caller. */
	@Override
	public final com.ixroto.kandy.api.services.calls.UserAddress j() {
		return com.ixroto.kandy.api.ApiAdapters.record(getSource());
	}

	@Override
	public final String m() {
		return getDid();
	}

	@Override
	public final boolean n() {
		return isMultiPartyVideo();
	}

	@Override
	public final boolean o() {
		return isHuntGroup();
	}

	@Override
	public final String p() {
		return getHuntAlphatag();
	}
}
