/*
 * Holds a profile's list of DID mappings and converts it to and from JSON under the key did_data.
 * Each entry's conversion is delegated to DIDMapping. toString lists every entry followed by a
 * separator.
 */
package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.error.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfilePrivateData {
    private List<DIDMapping> didData;

    public final List<DIDMapping> getDidData() {
        return didData;
    }

    public final void setDidData(List<DIDMapping> didData) {
        this.didData = didData;
    }

    public final void initFromJson(@NonNull JSONObject json) {
        // Without the key, didData is left as it was; with the key, the old list is replaced by a
        // new one before parsing starts.
        if (json.has("did_data")) {
            didData = new ArrayList<>();

            JSONArray dids = null;
            try {
                dids = json.getJSONArray("did_data");
                if (dids != null) {
                    for (int i = 0; i < dids.length(); i++) {
                        DIDMapping did = new DIDMapping();
                        did.initFromJson(dids.getJSONObject(i));
                        didData.add(did);
                    }
                    return;
                }
            } catch (JSONException e) {
                // Parsing stops at the first bad entry, and entries added before it stay in the
                // list. For example, a failure at index 2 leaves entries 0 and 1.
                SdkLog.e("ProfilePrivateData", "initFromJson: " + e.getLocalizedMessage());
            }
        }
    }

    @NonNull
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A null list leaves did_data out, while an empty list writes an empty array, which
        // initFromJson reads back as an empty list rather than null.
        if (didData != null) {
            JSONArray dids = new JSONArray();
            for (int i = 0; i < didData.size(); i++) {
                dids.put(didData.get(i).toJson());
            }

            try {
                json.put("did_data", dids);
            } catch (JSONException e) {
                SdkLog.e("ProfilePrivateData", "toJson: " + e.getLocalizedMessage());
            }
        }


        return json;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("did_data:[ ");
        if (didData != null) {
            for (int i = 0; i < didData.size(); i++) {
                sb.append(didData.get(i).toString());
                sb.append(" , ");
            }
        }

        return sb.toString();
    }
}
