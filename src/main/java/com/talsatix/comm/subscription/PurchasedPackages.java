/*
 * Reads the package catalogue that preferences store as JSON under USER_PURCHASE_PACKAGES and
 * turns each entry of its "packages" array into a name and id pair.
 */
package com.talsatix.comm.subscription;

import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchasedPackages {

    @NonNull
    public static List<PackageInfo> getPurchasedPackages() {
        List<PackageInfo> purchasedPackages = new ArrayList<>();
        try {
            // A missing preference gives "", which JSONObject rejects, so the list comes back
            // empty. A non-object entry ends the loop and keeps the entries read before it.
            String jsonStr = KandyApplication.getInstance().getPreferences().getString("USER_PURCHASE_PACKAGES", "");
            JSONArray jArray = new JSONObject(jsonStr).getJSONArray("packages");
            for (int i = 0; i < jArray.length(); i++) {
                PackageInfo packageInfo = new PackageInfo(jArray.getJSONObject(i));
                purchasedPackages.add(packageInfo);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return purchasedPackages;
    }

    public static final class PackageInfo {
        public String name = "";
        public String packageId = "";

        public PackageInfo(@NonNull JSONObject jsonData) {
            try {
                // If "localize" or "default" is absent, both fields keep "" because the packageId
                // line is skipped.
                name = jsonData.getJSONObject("localize").getJSONObject("default").optString("name");
                packageId = jsonData.optString("packageId");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
