// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) {}

    public void removeSink(VideoSink sink) {}
}
