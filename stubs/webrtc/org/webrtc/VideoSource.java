// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class VideoSource {
    /** Capturers feed their source directly: there are no frames to observe. */
    public VideoSource getCapturerObserver() { return this; }

    public void dispose() {}
}
