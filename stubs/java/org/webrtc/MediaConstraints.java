package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();

    /** Value of a key, looked up in mandatory first; null when absent. */
    String get(String key) {
        for (List<KeyValuePair> list : Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }
}
