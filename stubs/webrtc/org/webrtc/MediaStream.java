// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public final class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
