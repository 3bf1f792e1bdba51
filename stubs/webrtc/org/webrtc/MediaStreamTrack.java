// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) { this.id = id; }

    public void setEnabled(boolean enabled) {}

    public void dispose() {}
}
