// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class AudioSource {
    public void dispose() {}
}
