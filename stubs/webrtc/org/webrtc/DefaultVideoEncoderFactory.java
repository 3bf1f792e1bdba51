// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean intelVp8, boolean h264HighProfile) {}
}
