/*
 * Builds a PreviewHost for a dialled number by matching it against regex patterns from the
 * dial_plan_policy feature configuration. Policies are tried in list order, and the first whose
 * pattern matches decides the type. A match with an unknown or default type still ends the search
 * and keeps the DefaultNumber. Empty numbers and numbers matching no pattern also get a
 * DefaultNumber.
 */
package com.talsatix.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialPlanFactory {

    private static String TAG = "k";
    private static String PATTERN_KEY = "pattern";
    private static String TYPE_KEY = "type";

    public enum NumberType {
        DEFAULT("default"),
        SERVICE("service"),
        MOBILE("mobile"),
        LANDLINE("landline"),
        INTERNATIONAL("international");

        String type;

        NumberType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        @Nullable
        public static NumberType fromString(String type) {
            // Matching ignores case, so "Mobile" yields MOBILE; unknown or null input gives null
            // rather than throwing.
            for (int i = 0; i < values().length; i++) {
                if (values()[i].type.equalsIgnoreCase(type)) {
                    return values()[i];
                }

            }
            return null;
        }

    }

    public interface DialCallback {
        void onComplete();
    }

    @NonNull
    public static PreviewHost createNumber(@NonNull String number) {
        ArrayList<JSONObject> list = FeatureConfig.getJsonObjectList("dial_plan_policy");


        BaseNumber result = new DefaultNumber(number);

        // Checked before the policy loop, so empty input never reaches the regex match.
        if (TextUtils.isEmpty(number)) {
            return result;
        }

        // A policy entry whose type or pattern key is missing throws JSONException, which is
        // logged, and the entry is skipped; later entries are still tried.
        for (JSONObject obj : list) {
            try {
                String type = (String) obj.get(TYPE_KEY);
                String pattern = obj.getString(PATTERN_KEY);

                // String.matches needs the whole number to match; e.g. pattern "1.*" matches "123"
                // but not "0123".
                if (number.matches(pattern)) {
                    NumberType numberType = NumberType.fromString(type);
                    switch (numberType != null ? numberType : NumberType.DEFAULT) {

                        case SERVICE:
                            result = new ServiceRequest(number);
                            break;
                        case MOBILE:
                            result = new MobileRoute(number);
                            break;
                        case LANDLINE:
                            result = new LandlineRoute(number);
                            break;
                        case INTERNATIONAL:
                            result = new InternationalRoute(number);
                            break;
                        default:
                            break;
                    }
                    // Leaves the loop on the first match, even when the switch kept the default
                    // result.
                    break;
                }
            } catch (JSONException e) {
                LogManager.logger.e(TAG + ":createNumber error " + e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }
}
