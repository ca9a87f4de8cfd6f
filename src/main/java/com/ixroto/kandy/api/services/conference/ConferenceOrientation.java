/*
 * Holds an initial orientation mode and an orientation status for a conference, and turns them
 * into a JSON object with the keys initial and status. Both nested enums override toString to
 * return a lowercase wire name, which is how their values appear as text.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;

/**
 * Conference orientation.
 */
public class ConferenceOrientation {

    /**
     * Tag for the warning logged by toJson.
     */
    private static final String LOG_TAG = "q";

    private OrientationMode initial;

    private OrientationStatus status;

    /**
     * Instantiates a new conference orientation.
     *
     * @param initial orientation mode
     * @param status One of:
     * @see ConferenceOrientation.OrientationStatus
     */
    public ConferenceOrientation(OrientationMode initial, OrientationStatus status) {
        // Values are stored as given; null is not rejected here.
        this.initial = initial;
        this.status = status;
    }

    /** Converts orientation parameters to JSONObject*/
    public final JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            // The enum objects themselves are put; their text form is the lowercase name, for
            // example LANDSCAPE becomes landscape.
            jObj.put("initial", initial);
            jObj.put("status", status);
        } catch (JSONException e) {
            KandyLog.logWarn(LOG_TAG, "toJson:  " + e.getLocalizedMessage());
        }
        return jObj;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "KandyMultiPartyConferenceOrientation{" +
                "initial=" + initial +
                ", status=" + status +
                '}';
    }

    // Enums

    /**
     * Conference Orientation mode.
     */
    public enum OrientationMode {

        /** Landscape mode. */
        LANDSCAPE("landscape"),

        /** Portrait mode. */
        PORTRAIT("portrait");

        private String name;

        private OrientationMode(String name) {
            this.name = name;
        }

        /** {@inheritDoc} */
        @Override
        public final String toString() {
            // Returns the wire name rather than the constant name that name() returns.
            return this.name;
        }

    }

    /**
     * Conference Orientation status.
     */
    public enum OrientationStatus {

        /** Dynamic status. */
        DYNAMIC("dynamic"),

        /** Fixed status. */
        FIXED("fixed");

        private String name;

        private OrientationStatus(String name) {
            this.name = name;
        }

        /** {@inheritDoc} */
        @Override
        public final String toString() {
            // Same rule as the mode enum: DYNAMIC shows as dynamic and FIXED as fixed.
            return this.name;
        }
    }

}
