// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

public final class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
