// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public final class MediaConstraints {
    public static final class KeyValuePair {
        public KeyValuePair(String key, String value) {}
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
