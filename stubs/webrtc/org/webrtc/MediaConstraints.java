// Stand-in for Android's WebRTC library (see README).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    /**
     * Only mandatory exists here; WebRTC also has an optional list.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }
}
