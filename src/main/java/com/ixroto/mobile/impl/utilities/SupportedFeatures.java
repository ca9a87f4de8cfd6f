package com.ixroto.mobile.impl.utilities;

import com.ixroto.mobile.api.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Features this client supports. RingingFeedback is announced with the subscription (a register
 * feature); every other feature goes into the "supported" list of an outgoing call.
 */
public class SupportedFeatures {

    private final List<String> callFeatures = new ArrayList<String>();
    private final List<String> registerFeatures = new ArrayList<String>();

    /**
     * Replaces both lists. Null entries and repeated features are skipped.
     */
    public void setSupportedFeatures(String[] features) {
        callFeatures.clear();
        registerFeatures.clear();
        if (features == null) {
            return;
        }
        for (String feature : features) {
            if (feature == null) {
                continue;
            }
            List<String> target = Constants.SupportedCallFeatures.RINGING_FEEDBACK.toString().equals(feature)
                    ? registerFeatures : callFeatures;
            if (!target.contains(feature)) {
                target.add(feature);
            }
        }
    }

    public List<String> getCallFeatures() {
        return callFeatures;
    }

    public List<String> getRegisterFeatures() {
        return registerFeatures;
    }
}
