/*
 * Builds a holder of SIP and collaboration settings from a JSON object. Each key is read in its
 * own try block, so a read that throws is logged and leaves that field at its default instead of
 * stopping the parse. The defaults are null for the SIP URI, SIP password and smb name, an empty
 * string for access and passcode, and an empty array for the PSTN list.
 */
package com.talsatix.launch;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.error.SdkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollaborationData {
    private String  sipUri               = null;
    private String  sipPassword          = null;
    private String  smbName              = null;
    private String  collaborationAccess  = "";
    private String  collaborationPasscode = "";
    /**
     * Never null: it stays the zero-length array when the key is absent, is not an array, or is
     * empty.
     */
    @NonNull
    private String[] pstnAccess          = new String[0];

    public CollaborationData() {

    }
    
    @NonNull
    public static CollaborationData fromJson(@NonNull final JSONObject json) {
    	final CollaborationData collaborationData = new CollaborationData();
        SdkLog.b("CollaborationData", "fromJSON: json: " + json);
        try {
        	collaborationData.sipUri = json.getString("sip_uri");
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        try {
        	collaborationData.sipPassword = json.getString("sip_password");
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        try {
        	collaborationData.smbName = json.getString("smb_name");
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        try {
        	collaborationData.collaborationAccess = json.getString("collaboration_access");
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        try {
        	collaborationData.collaborationPasscode = json.getString("collaboration_passcode");
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        try {
            // For example, ["123","456"] gives a two-slot array filled in order. An empty array
            // skips both the allocation and the loop, keeping the zero-length default. If reading
            // an entry throws, the loop stops and the slots after it stay null.
            final JSONArray jsonArray = json.getJSONArray("collaboration_pstn_access");
            if ((jsonArray != null) && (jsonArray.length() != 0)) {
            	collaborationData.pstnAccess = new String[jsonArray.length()];
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                final String languageCode = jsonArray.getString(i);
                collaborationData.pstnAccess[i] = languageCode;
            }
        } catch (JSONException e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            SdkLog.d("CollaborationData", "fromJSON:  " + e.getLocalizedMessage(), e);
        }
        return collaborationData;
    }

	public final String getSipUri() {
		return sipUri;
	}

	public final String getCollaborationAccess() {
		return collaborationAccess;
	}

	public final String getCollaborationPasscode() {
		return collaborationPasscode;
	}

	@NonNull
	public final String[] getPstnAccess() {
		return pstnAccess;
	}
}
