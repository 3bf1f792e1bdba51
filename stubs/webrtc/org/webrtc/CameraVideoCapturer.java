// Stand-in for WebRTC's Android package (org.webrtc): no media, no native code.
package org.webrtc;

import android.content.Context;

public final class CameraVideoCapturer {
    public interface CameraEventsHandler {}

    public interface CameraSwitchHandler {}

    public void initialize(SurfaceTextureHelper helper, Context context, VideoSource observer) {}

    public void startCapture(int width, int height, int framerate) {}

    public void stopCapture() throws InterruptedException {}

    public void switchCamera(CameraSwitchHandler handler) {}

    public void dispose() {}
}
