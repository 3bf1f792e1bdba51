// Stand-in for WebRTC's Android package (org.webrtc): no native code. The renderer shows the frames of
// the track it sinks as their plain fill once its surface exists, and reports the first one drawn.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink, SurfaceHolder.Callback {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents events;
    private Integer frame;
    private boolean surface, rendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { this.events = events; }

    public void setScalingType(RendererCommon.ScalingType type) {}

    public void setMirror(boolean mirror) { setScaleX(mirror ? -1 : 1); }

    public void release() { events = null; frame = null; }

    /** A frame of the sunk track, drawn on the main thread once the surface exists. */
    void renderFrame(int fill) { main.post(() -> { frame = fill; present(); }); }

    @Override public void surfaceCreated(SurfaceHolder holder) { surface = true; present(); }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = false; }

    private void present() {
        if (!surface || frame == null) return;
        setBackgroundColor(frame);
        if (!rendered && events != null) {
            rendered = true;
            events.onFirstFrameRendered();
        }
    }
}
