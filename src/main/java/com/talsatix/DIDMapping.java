/*
 * Holds a contact name, phone number and DID as strings and converts them to and from a JSON
 * object keyed "contact_name", "phone_number" and "did". initFromJson overwrites a field only when
 * its key is present, and toJson writes a key only when its field is non-null. As a result, a
 * toJson then initFromJson round trip leaves null fields unset. toString gives a one-line readable
 * form and prints nothing after a label whose field is null.
 */
package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.error.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stores a contact's name, phone number and DID.
 */
public final class DIDMapping {
    private String contactName;
    private String phoneNumber;
    private String did;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String pPhoneNumber) {
        phoneNumber = pPhoneNumber;
    }

    public String getDid() {
        return did;
    }

    public void setDid(final String pDid) {
        did = pDid;
    }

    /**
     * Each key is read in its own try, so a failed read is logged and skipped while the other
     * fields are still set. Fields whose key is missing keep their previous values.
     */
    public void initFromJson(@NonNull final JSONObject jsonDataSet) {
        if (jsonDataSet.has("contact_name")) {
            try {
                String contact_name = jsonDataSet.getString("contact_name");
                contactName = contact_name;
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "initFromJson: " + e.getLocalizedMessage());
            }
        }
        if (jsonDataSet.has("phone_number")) {
            try {
                String phone_number = jsonDataSet.getString("phone_number");
                phoneNumber = phone_number;
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "initFromJson: " + e.getLocalizedMessage());
            }
        }
        if (jsonDataSet.has("did")) {
            try {
                String did_key = jsonDataSet.getString("did");
                did = did_key;
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "initFromJson: " + e.getLocalizedMessage());
            }
        }
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        if (contactName != null) {
            try {
                obj.put("contact_name", contactName);
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "toJson: " + e.getLocalizedMessage());
            }
        }

        if (phoneNumber != null) {
            try {
                obj.put("phone_number", phoneNumber);
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "toJson: " + e.getLocalizedMessage());
            }
        }

        if (did != null) {
            try {
                obj.put("did", did);
            } catch (JSONException e) {
                SdkLog.e("DIDMapping", "toJson: " + e.getLocalizedMessage());
            }
        }

        return obj;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("did_data:[");
        builder.append("contact_name:");
        if (contactName != null) {
            builder.append(contactName);
        }
        builder.append(" ,phone_number:");
        if (phoneNumber != null) {
            builder.append(phoneNumber);
        }
        builder.append(" ,did:");
        if (did != null) {
            builder.append(did);
        }
        builder.append("]");
        return builder.toString();
    }
}
