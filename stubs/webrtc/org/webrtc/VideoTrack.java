// Stand-in for WebRTC's Android package (org.webrtc): no native code. A remote track plays once its
// call is connected: its picture, a plain fill, goes to every renderer that sinks it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoTrack extends MediaStreamTrack {
    private static final int PICTURE = 0xFF3B5B7A;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean playing;

    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (playing) show(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void play() {
        if (playing) return;
        playing = true;
        for (VideoSink sink : sinks) show(sink);
    }

    private static void show(VideoSink sink) {
        if (sink instanceof SurfaceViewRenderer) ((SurfaceViewRenderer) sink).renderFrame(PICTURE);
    }
}
